package com.garsavex.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Access to the store's in-app billing. Results go to the {@link BillingListener} given to
 * {@link #init(Activity, BillingListener)}.
 */
public interface BillingProvider {

    void init(Activity activity, BillingListener listener);

    void startBilling(PurchasableItem item);

    /**
     * @return whether the result belonged to a purchase flow of this provider
     */
    boolean handleOnActivityResult(int requestCode, int resultCode, Intent data);

    void retrieveInAppPurchaseDetails(List<String> skus);

    void retrievePurchasedItems();

    /**
     * @param skus the SKUs whose purchases are to be consumed, null for all
     */
    void consumePurchases(List<String> skus);

    void destroy();

    /**
     * @return the string resource telling the user that billing is not supported
     */
    int getResourceBillingNotSupported();

    /**
     * @return the string resource telling the user that the purchase failed
     */
    int getResourceBillingFailed();
}

package com.garsavex.billing;

import java.util.List;

/**
 * Receives the results of a {@link BillingProvider}, on the main thread.
 */
public interface BillingListener {

    void onBillingNotSupported();

    void onInvalidInAppPurchaseId();

    void onPurchaseError();

    void onPurchaseError(String errorInfo);

    void onPurchaseCancelled();

    void onSuccessfulPurchase(String sku);

    void onSuccessfulPurchase(String sku, String orderId, String purchaseToken);

    void onItemAlreadyPurchased();

    /**
     * Answers both {@link BillingProvider#retrieveInAppPurchaseDetails(List)} and
     * {@link BillingProvider#retrievePurchasedItems()}; purchased items carry a purchase date.
     */
    void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfoList);

    void onPurchasesConsumeResult(List<String> purchasesList, boolean result);
}

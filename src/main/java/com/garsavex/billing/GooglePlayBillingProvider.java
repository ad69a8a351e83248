/*
 * Adapts the shared PlayStoreBilling connection to BillingProvider: init stores the activity and
 * listener, and each request method hands the call to PlayStoreBilling with an anonymous listener
 * that turns the store's answer into a BillingListener callback. Each callback reads mListener
 * once and returns without reporting when destroy has already cleared it, so answers that arrive
 * after destroy are dropped. init must come before startBilling, because the activity given to
 * launchPurchaseFlow is the one init stored.
 */
package com.garsavex.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;
import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {@link BillingProvider} billing through the Google Play Store. The store answers on the main
 * thread, and so does this provider.
 */
final class GooglePlayBillingProvider implements BillingProvider {

    /**
     * Obtained from BillingFactory, so the same connection may serve several providers; this class
     * never replaces or closes it.
     */
    private final PlayStoreBilling mPlayStoreBilling;
    /**
     * Set by init and cleared by destroy; startBilling passes it straight to the store, so it is
     * null if init has not run.
     */
    private Activity mActivity;
    /**
     * Null before init and after destroy; every store callback checks it before reporting
     * anything.
     */
    private BillingListener mListener;

    GooglePlayBillingProvider(final PlayStoreBilling playStoreBilling) {
        mPlayStoreBilling = playStoreBilling;
    }

    @Override
    public void init(final Activity activity, final BillingListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void startBilling(final PurchasableItem item) {
        // Captured by the anonymous listener, which uses it both in the log line and in the
        // success callback.
        final String sku = item.getInAppProductId();
        mPlayStoreBilling.launchPurchaseFlow(mActivity, sku, new PlayStoreBilling.PurchaseFlowListener() {
            @Override
            public void onPurchaseFlowFinished(int result, PlayStoreBilling.Purchase purchase) {
                // Read into a local so that the null check and the calls below use one and the
                // same reference.
                final BillingListener listener = mListener;
                if (listener == null) {
                    return;
                }
                TwLog.i(GooglePlayBillingProvider.class, "Purchase flow for " + sku + " finished with result " + result);
                // Any result code not listed here falls to the default branch and is reported as a
                // generic onPurchaseError without error info.
                switch (result) {
                    case PlayStoreBilling.RESULT_OK:
                        // Only this branch reads purchase; the other results never touch it.
                        listener.onSuccessfulPurchase(sku, purchase.orderId, purchase.purchaseToken);
                        break;
                    case PlayStoreBilling.RESULT_USER_CANCELED:
                        listener.onPurchaseCancelled();
                        break;
                    case PlayStoreBilling.RESULT_ITEM_ALREADY_OWNED:
                        listener.onItemAlreadyPurchased();
                        break;
                    case PlayStoreBilling.RESULT_ITEM_UNAVAILABLE:
                        listener.onInvalidInAppPurchaseId();
                        break;
                    case PlayStoreBilling.RESULT_BILLING_UNAVAILABLE:
                        listener.onBillingNotSupported();
                        break;
                    default:
                        listener.onPurchaseError();
                        break;
                }
            }
        });
    }

    @Override
    public boolean handleOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The store reports the purchase flow through its listener, not through activity results
        return false;
    }

    @Override
    public void retrieveInAppPurchaseDetails(final List<String> skus) {
        // The result code is not examined: whatever skuDetails holds is converted and delivered,
        // so the list must not be null.
        mPlayStoreBilling.querySkuDetails(skus, new PlayStoreBilling.SkuDetailsListener() {
            @Override
            public void onSkuDetailsResponse(int result, List<PlayStoreBilling.SkuDetails> skuDetails) {
                final BillingListener listener = mListener;
                if (listener == null) {
                    return;
                }
                final List<InAppPurchaseInformation> informationList = new ArrayList<>();
                for (PlayStoreBilling.SkuDetails details : skuDetails) {
                    InAppPurchaseInformation information = new InAppPurchaseInformation(details.sku,
                            details.title, details.description, details.price);
                    // Converts micros to units, e.g. 1990000 micros becomes 1.99, in the currency
                    // set on the next line.
                    information.setUnformattedprice(details.priceAmountMicros / 1000000d);
                    information.setCurrencyCode(details.priceCurrencyCode);
                    informationList.add(information);
                }
                listener.onInAppInformationRetrieved(informationList);
            }
        });
    }

    @Override
    public void retrievePurchasedItems() {
        // Purchases are delivered through the same callback as product details, with title,
        // description and price left null and a purchase date set.
        mPlayStoreBilling.queryPurchases(new PlayStoreBilling.PurchasesListener() {
            @Override
            public void onPurchasesResponse(int result, List<PlayStoreBilling.Purchase> purchases) {
                final BillingListener listener = mListener;
                if (listener == null) {
                    return;
                }
                final List<InAppPurchaseInformation> informationList = new ArrayList<>();
                for (PlayStoreBilling.Purchase purchase : purchases) {
                    InAppPurchaseInformation information = new InAppPurchaseInformation(purchase.sku, null, null, null);
                    information.setOrderId(purchase.orderId);
                    information.setPurchaseToken(purchase.purchaseToken);
                    // purchaseTime is used as milliseconds since the epoch, the unit Date's
                    // constructor expects.
                    information.setPurchaseDate(new Date(purchase.purchaseTime));
                    informationList.add(information);
                }
                listener.onInAppInformationRetrieved(informationList);
            }
        });
    }

    @Override
    public void consumePurchases(final List<String> skus) {
        // The list is passed on unchanged, so null reaches the store as is.
        mPlayStoreBilling.consume(skus, new PlayStoreBilling.ConsumeListener() {
            @Override
            public void onConsumeResponse(int result, List<String> consumedSkus) {
                final BillingListener listener = mListener;
                if (listener != null) {
                    // Success is reported only for RESULT_OK; consumedSkus is passed through as
                    // the store gave it.
                    listener.onPurchasesConsumeResult(consumedSkus, result == PlayStoreBilling.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Only this provider's references are dropped; pending store answers then find no listener
        // and return.
        mActivity = null;
        mListener = null;
    }

    @Override
    public int getResourceBillingNotSupported() {
        return R.string.billing_not_supported;
    }

    @Override
    public int getResourceBillingFailed() {
        return R.string.billing_failed;
    }
}

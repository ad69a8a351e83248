package com.garsavex.billing;

import android.content.Context;

import com.android.vending.billing.PlayStoreBilling;

/**
 * Creates the {@link BillingProvider} of the store the app is distributed through.
 */
public final class BillingFactory {

    /**
     * The store the app bills through; its name is sent along with network requests and
     * analytics.
     */
    public enum BillingMethod {
        GOOGLE_PLAY
    }

    /**
     * The connection to the store, shared by all providers so that they see the same purchases.
     */
    private static PlayStoreBilling sPlayStoreBilling;

    private BillingFactory() {
    }

    /**
     * @return a new provider; each caller destroys its own
     */
    public static BillingProvider getInstance() {
        return new GooglePlayBillingProvider(getPlayStoreBilling());
    }

    public static BillingMethod getBillingMethod(final Context context) {
        return BillingMethod.GOOGLE_PLAY;
    }

    private static synchronized PlayStoreBilling getPlayStoreBilling() {
        if (sPlayStoreBilling == null) {
            sPlayStoreBilling = new PlayStoreBilling();
        }
        return sPlayStoreBilling;
    }
}

// Stand-in helper for AdMob (Play services ads, not served): no ad is ever filled, so each load ends in a failed load.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {

    /** AdMob's error code for a request that was valid but got no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private NoFill() {
    }

    /** Tells the listener, later on the main thread as AdMob does, that the load failed. */
    static void report(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}

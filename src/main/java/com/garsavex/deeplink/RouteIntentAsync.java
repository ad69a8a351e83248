/*
 * Wraps one routing step as a Runnable: it routes the source intent with the given router and
 * passes the result to an optional listener.
 */
package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;

/**
 * Runnable that calls {@link IntentRouter#routeIntent(Intent, Context)} and passes the result to the listener.
 */
final class RouteIntentAsync implements Runnable {
    private final IntentRouter router;
    private final Intent source;
    private final Context context;
    private final DeeplinkListener listener;

    RouteIntentAsync(IntentRouter router,
                     Intent source,
                     Context context,
                     DeeplinkListener listener) {
        this.router = router;
        this.source = source;
        // Keeps only the application context, so an Activity passed in is not held by this
        // Runnable while it waits to run.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void run() {
        Intent result = router.routeIntent(source, context);
        // A null listener is allowed, and the routed intent is then dropped.
        if (listener != null) {
            listener.onProcessed(result);
        }
    }
}

package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;

/**
 * An interface that routes certain {@link Intent}s to certain actions.
 */
public interface IntentRouter {

    /**
     * Keys are prefixed with the interface's fully qualified name so they cannot clash with
     * unrelated keys of the same name.
     */
    String KEY_DIALOG_MESSAGE = "com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE";
    String KEY_DIALOG_TITLE = "com.garsavex.deeplink.IntentRouter.DIALOG_TITLE";
    String KEY_DIALOG_POSITIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE";
    String KEY_DIALOG_NEGATIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE";
    String KEY_DIALOG_NEUTRAL = "com.garsavex.deeplink.IntentRouter.DIALOG_NEUTRAL";
    String KEY_DIALOG_ONLY = "com.garsavex.deeplink.IntentRouter.DIALOG_ONLY";
    String KEY_SHOW_DIALOG = "com.garsavex.deeplink.IntentRouter.SHOW_DIALOG";

    /**
     * Builds the intent to continue with from the given source intent.
     *
     * @param source original android {@link Intent}
     * @param context the context used to compile the android {@link Intent}s
     * @return the routed intent
     */
    Intent routeIntent(Intent source, Context context);

}

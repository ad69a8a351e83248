package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * A service that resolves the deeplinks an app was opened with (e.g. Branch, Firebase Dynamic
 * Links).
 */
public interface Deeplinker {

    void initialize(Context context);

    /**
     * Resolves the deeplink of the intent and hands the intent it leads to to the listener.
     *
     * @param intent   the intent the app was opened with
     * @param activity the activity the deeplink processing runs for
     * @param listener called when the processing has finished
     */
    void handleDeeplink(Intent intent, AppCompatActivity activity, DeeplinkListener listener);
}

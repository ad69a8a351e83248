package com.garsavex.deeplink;

import android.content.Intent;

/**
 * Receives the result of deeplink processing.
 */
public interface DeeplinkListener {

    /**
     * @param intent the intent the deeplink leads to, null if there was no deeplink to follow
     */
    void onProcessed(Intent intent);
}

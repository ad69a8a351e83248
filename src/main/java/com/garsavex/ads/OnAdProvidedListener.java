package com.garsavex.ads;

import android.view.View;

/**
 * Receives the result of a banner ad request.
 */
public interface OnAdProvidedListener {

    /**
     * @param adView the loaded banner, ready to be added to the layout.
     */
    void onAdProvidedSuccessfully(View adView);

    void onAdProviderFailed();
}

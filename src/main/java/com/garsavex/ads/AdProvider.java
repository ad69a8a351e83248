package com.garsavex.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsavex.models.Guide;

/**
 * Loads ads from one ad network. Implementations need a public no-argument constructor, see
 * {@link AdNetwork#newProviderInstance()}.
 */
public interface AdProvider {

    /**
     * Starts loading a banner; the listener is told once it has loaded or failed.
     *
     * @return the banner view being loaded, or null when ads are off.
     */
    View loadBannerAd(Activity activity, Guide guide, OnAdProvidedListener onAdProvidedListener);

    /**
     * Loads an interstitial and shows it as soon as it has loaded; the target intent is started
     * when it is closed. The listener hears each event, the loaded ad already shown.
     */
    void loadInterstitialAd(Activity activity, Intent targetIntent, Guide guide, Placement placement, AdListener adListener);

    /**
     * Loads an interstitial and hands it to the listener, which decides when to show it.
     */
    void loadInterstitialAd(Activity activity, Guide guide, Placement placement, AdListener adListener);

    boolean supportsInterstitial(Placement placement);

    /**
     * Releases a banner this provider loaded.
     *
     * @return false when the view is not one of this provider's banners.
     */
    boolean clearBannerView(View view);
}

package com.garsavex.ads;

/**
 * Receives the life cycle of an interstitial ad request, independent of the ad network.
 */
public interface AdListener {

    /**
     * The ad is ready; it is shown only when {@link Ad#show()} is called.
     */
    void onAdLoaded(Ad ad);

    void onAdFailedToLoad(String reason);

    void onAdOpened();

    void onAdClosed();
}

package com.garsavex.ads;

/**
 * Told when an {@link AdRequest} has finished, loaded or not.
 */
public interface OnAdChangedStatusListener {

    /**
     * @param ad the loaded ad, or null when none was loaded.
     */
    void onAdRequestFinished(AbstractAd ad);
}

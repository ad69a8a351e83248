package com.garsavex.ads;

/**
 * Where in the app an interstitial ad is requested.
 */
public enum Placement {
    /**
     * While a newly bought guide downloads.
     */
    GUIDE_DOWNLOAD,
    /**
     * Between screens while the user moves through a guide.
     */
    GUIDE_INTERNAL_NAVIGATION
}

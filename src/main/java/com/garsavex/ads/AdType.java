package com.garsavex.ads;

/**
 * The kinds of ads the app shows.
 */
public enum AdType {
    BANNER,
    INTERSTITIAL,
    NATIVE_BANNER,
    NATIVE_CARD,
    BILLBOARD
}

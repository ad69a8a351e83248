/*
 * Maps a network name to a constant that can create its ad provider by reflection. fromName is
 * case-sensitive and turns null or any unknown name into NONE. newProviderInstance rejects NONE
 * and turns any instantiation failure into an IllegalStateException, dropping the cause.
 */
package com.garsavex.ads;

import com.garsavex.ads.admob.AdMobAdProvider;

/**
 * Ad network.
 */
public enum AdNetwork {

    NONE(null),
    ADMOB(AdMobAdProvider.class);

    private Class<? extends AdProvider> mProviderType;

    AdNetwork(Class<? extends AdProvider> providerType) {
        mProviderType = providerType;
    }

    public AdProvider newProviderInstance() {
        if (this == NONE) {
            throw new IllegalStateException("Attempting to instantiate provider for AdNetwork NONE!");
        }
        try {
            return mProviderType.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not instantiate provider for AdNetwork " + name() + ".");
        }
    }

    public static AdNetwork fromName(String name) {
        if (name == null) {
            return NONE;
        }

        switch (name) {
            case "ADMOB":
            // DFP is accepted as an alias and resolves to the same provider as ADMOB, so "DFP" and
            // "ADMOB" both give AdMobAdProvider.
            case "DFP":
                return ADMOB;
            default:
                return NONE;
        }
    }
}

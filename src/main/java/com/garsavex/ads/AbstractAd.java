package com.garsavex.ads;

/**
 * Base of ads that know their type from construction on.
 */
public abstract class AbstractAd implements Ad {

    private final AdType mType;

    protected AbstractAd(AdType type) {
        mType = type;
    }

    @Override
    public AdType getType() {
        return mType;
    }
}

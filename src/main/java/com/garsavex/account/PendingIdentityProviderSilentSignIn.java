package com.garsavex.account;

import com.garsavex.models.Language;

/**
 * A silent sign-in waiting for the identity provider's authentication to finish.
 */
public final class PendingIdentityProviderSilentSignIn {

    private final boolean mForceSign;
    private final boolean mIsInForeground;
    private final long mNewLastCheckedSessionTime;
    private final Language mLanguage;

    /**
     * @param force                     whether the session extension was forced
     * @param isInForeground            whether the app was in the foreground when it was requested
     * @param newLastCheckedSessionTime the session check time to record once it succeeded
     */
    public PendingIdentityProviderSilentSignIn(final boolean force,
                                               final boolean isInForeground,
                                               final long newLastCheckedSessionTime,
                                               final Language language) {
        mForceSign = force;
        mIsInForeground = isInForeground;
        mNewLastCheckedSessionTime = newLastCheckedSessionTime;
        mLanguage = language;
    }

    public boolean isForceSign() {
        return mForceSign;
    }

    public boolean isInForeground() {
        return mIsInForeground;
    }

    public long getNewLastCheckedSessionTime() {
        return mNewLastCheckedSessionTime;
    }

    public Language getLanguage() {
        return mLanguage;
    }
}

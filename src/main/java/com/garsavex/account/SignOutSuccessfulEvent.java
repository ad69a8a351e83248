package com.garsavex.account;

/**
 * Posted when the user was signed out, by the user (interactive) or because the session became invalid.
 */
public class SignOutSuccessfulEvent {

    private final boolean mInteractive;
    private final IdentityProvider mIdentityProvider;

    public SignOutSuccessfulEvent(final boolean interactive, final IdentityProvider identityProvider) {
        this.mInteractive = interactive;
        this.mIdentityProvider = identityProvider;
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    public IdentityProvider getIdentityProvider() {
        return mIdentityProvider;
    }
}

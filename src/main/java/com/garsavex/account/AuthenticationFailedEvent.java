package com.garsavex.account;

/**
 * Posted by an {@link Authenticator} when it could not obtain a credential.
 */
public class AuthenticationFailedEvent {

    private final boolean mCanceled;

    public AuthenticationFailedEvent(final boolean canceled) {
        this.mCanceled = canceled;
    }

    /**
     * @return whether the user cancelled the authentication
     */
    public boolean isCanceled() {
        return mCanceled;
    }
}

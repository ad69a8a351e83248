package com.garsavex.account;

import java.io.Serializable;

/**
 * The identity a user signs in with, together with its credential: the password of a Garsavex
 * account or the token of a social account. It is stored with the signed in {@link User}, so
 * that the session can be extended silently.
 */
public abstract class IdentityProvider implements Serializable {

    private static final long serialVersionUID = 3370167566212312843L;

    /**
     * The credential: a password or a token.
     */
    private final String mToken;

    protected IdentityProvider(final String token) {
        mToken = token;
    }

    /**
     * @return the name by which the server knows this kind of identity
     */
    public abstract String getUniqueProviderName();

    /**
     * @return a new {@link Authenticator} that obtains a fresh credential of this kind
     */
    public abstract Authenticator newAuthenticator();

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getUniqueProviderName() + "}";
    }
}

package com.garsavex.account;

/**
 * Posted by an {@link Authenticator} when it obtained a credential.
 */
public class AuthenticationSuccessfulEvent {

    private final IdentityProvider mProvider;

    public AuthenticationSuccessfulEvent(final IdentityProvider provider) {
        this.mProvider = provider;
    }

    /**
     * @return the identity provider with the obtained credential
     */
    public IdentityProvider getProvider() {
        return mProvider;
    }
}

package com.garsavex.account.facebook;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

/**
 * A Facebook account; the credential is the Facebook access token, verified by the Garsavex
 * server.
 */
public class FacebookIdentityProvider extends IdentityProvider {

    private static final long serialVersionUID = -4713370813651166035L;

    public FacebookIdentityProvider(final String accessToken) {
        super(accessToken);
    }

    @Override
    public String getUniqueProviderName() {
        return "facebook";
    }

    @Override
    public Authenticator newAuthenticator() {
        return new FacebookAuthenticator();
    }
}

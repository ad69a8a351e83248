package com.garsavex.account.google;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

/**
 * A Google account; the credential is the Google ID token, verified by the Garsavex server.
 */
public class GoogleIdentityProvider extends IdentityProvider {

    private static final long serialVersionUID = 1808117593125262718L;

    public GoogleIdentityProvider(final String idToken) {
        super(idToken);
    }

    @Override
    public String getUniqueProviderName() {
        return "google";
    }

    @Override
    public Authenticator newAuthenticator() {
        return new GoogleAuthenticator();
    }
}

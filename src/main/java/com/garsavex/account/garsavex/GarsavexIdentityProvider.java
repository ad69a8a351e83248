package com.garsavex.account.garsavex;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

/**
 * The app's own identity: an e-mail address and a password, verified by the Garsavex server.
 */
public class GarsavexIdentityProvider extends IdentityProvider {

    private static final long serialVersionUID = -5395453564412734497L;

    public GarsavexIdentityProvider(final String password) {
        super(password);
    }

    @Override
    public String getUniqueProviderName() {
        return "garsavex";
    }

    @Override
    public Authenticator newAuthenticator() {
        return new GarsavexAuthenticator(this);
    }
}

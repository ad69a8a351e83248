package com.garsavex.account.garsavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;

import de.greenrobot.event.EventBus;

/**
 * {@link Authenticator} of a Garsavex account. The password is held by the identity provider
 * itself and is checked by the server at sign-in, so authenticating hands the provider on as is.
 */
final class GarsavexAuthenticator implements Authenticator {

    private static final long serialVersionUID = 2236547263370582531L;

    private final GarsavexIdentityProvider mIdentityProvider;

    GarsavexAuthenticator(final GarsavexIdentityProvider identityProvider) {
        mIdentityProvider = identityProvider;
    }

    @Override
    public void authenticateForSignIn(final Activity activity) {
        EventBus.getDefault().post(new AuthenticationSuccessfulEvent(mIdentityProvider));
    }

    @Override
    public void authenticateForSignIn(final Fragment fragment) {
        EventBus.getDefault().post(new AuthenticationSuccessfulEvent(mIdentityProvider));
    }

    @Override
    public void authenticateForSignInSilently(final Context context) {
        EventBus.getDefault().post(new AuthenticationSuccessfulEvent(mIdentityProvider));
    }

    @Override
    public void invalidateSession(final Context context) {
        // There is no session besides the server's, which is ended by the sign-out request
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // No activity is started
    }
}

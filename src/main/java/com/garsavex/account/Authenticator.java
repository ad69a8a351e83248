package com.garsavex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Obtains the credential of an {@link IdentityProvider}. The result is posted on the EventBus as
 * {@link AuthenticationSuccessfulEvent} (carrying the provider with its credential) or
 * {@link AuthenticationFailedEvent}.
 */
public interface Authenticator extends Serializable {

    void authenticateForSignIn(Activity activity);

    void authenticateForSignIn(Fragment fragment);

    /**
     * Authenticates without user interaction, e.g. to extend the session.
     */
    void authenticateForSignInSilently(Context context);

    /**
     * Ends the session of the identity provider, e.g. when the user signs out.
     */
    void invalidateSession(Context context);

    /**
     * Receives the result of an activity started by the authentication flow.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}

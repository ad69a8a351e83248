/*
 * Authenticates users through the Facebook login SDK and reports every outcome by posting an
 * AuthenticationSuccessfulEvent or AuthenticationFailedEvent on the default EventBus. The sign-in
 * methods first reuse the current access token. When there is no usable token, they start an
 * interactive login. The host must forward that login's result into onActivityResult, where the
 * shared CallbackManager routes it to onSuccess, onCancel or onError. The sign-in and invalidate
 * methods call initialize first, and onActivityResult uses the CallbackManager that this creates,
 * so it relies on one of them having run.
 */
package com.garsavex.account.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * An {@link Authenticator} implementation that uses the Facebook login SDK in order to authenticate against
 * Facebook.
 */
public final class FacebookAuthenticator implements FacebookCallback<LoginResult>, Authenticator {

    /**
     * The Facebook provided {@link CallbackManager} that handles the communication with the Facebook API.
     */
    private transient CallbackManager mCallbackManager;

    /**
     * The read permissions that should be asked for at sign in.
     */
    private final static List<String> READ_PERMISSIONS = Arrays.asList("public_profile",
            "user_friends", "email");

    /**
     * Initializes this object, if not previously initialized.
     */
    private void initialize() {
        // The null check makes repeated calls harmless, so each instance creates one
        // CallbackManager and registers itself with the LoginManager singleton once.
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, FacebookAuthenticator.this);
        }
    }

    @Override
    public void invalidateSession(Context context) {
        initialize();

        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.i(getClass(), "Received activity result for Facebook authentication.");
        // A false return means the CallbackManager did not handle the result, and that is reported
        // as a failure with the flag false.
        if (!mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            TwLog.w(getClass(), "Activity result could not be handled, authentication failed!");
            EventBus.getDefault().post(new AuthenticationFailedEvent(false));
        }
    }

    @Override
    public void authenticateForSignIn(Activity activity) {
        initialize();

        AccessToken token = AccessToken.getCurrentAccessToken();
        // The refresh runs asynchronously, so the check below tests the token read just above, not
        // the refreshed one.
        AccessToken.refreshCurrentAccessTokenAsync();

        // A non-null, unexpired token posts success with its token string at once. Otherwise the
        // outcome arrives later through onActivityResult and the SDK callbacks.
        if(token != null && !token.isExpired()) {
            TwLog.i(getClass(), "Already have a valid token, the user is authenticated.");

            EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(token.getToken())));
        } else {
            TwLog.i(getClass(), "User not authenticated by Facebook. Attempting to authenticate for read with permissions: " + READ_PERMISSIONS);
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }

    @Override
    public void authenticateForSignIn(Fragment fragment) {
        initialize();

        AccessToken token = AccessToken.getCurrentAccessToken();

        if(token != null && !token.isExpired()) {
            TwLog.i(getClass(), "Already have a valid token, the user is authenticated.");

            EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(token.getToken())));
        } else {
            TwLog.i(getClass(), "User not authenticated by Facebook. Attempting to authenticate for read with permissions: " + READ_PERMISSIONS);

            // Clear any previous login before requesting a new one
            LoginManager manager = LoginManager.getInstance();
            // Unlike the Activity overload, this one logs out first, so the new login does not
            // start from the earlier session.
            manager.logOut();

            manager.logInWithReadPermissions(fragment, READ_PERMISSIONS);
        }
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        initialize();

        AccessToken token = AccessToken.getCurrentAccessToken();

        // Only null is checked here, not expiry, so an expired stored token still produces a
        // success event.
        final String accessToken = token != null ? token.getToken() : null;
        if(accessToken != null) {
            EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(accessToken)));
        } else {
            EventBus.getDefault().post(new AuthenticationFailedEvent(false));
        }

    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        TwLog.i(getClass(), "Successfully authenticated with Facebook!");
        // Wraps the new access token string in a FacebookIdentityProvider, the same way the
        // token-reuse paths do.
        EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(loginResult.getAccessToken().getToken())));
    }

    @Override
    public void onCancel() {
        TwLog.i(getClass(), "The User cancelled the authentication!");
        // This is the only path in this class that posts a failure with the flag true. Every other
        // failure passes false.
        EventBus.getDefault().post(new AuthenticationFailedEvent(true));
    }

    @Override
    public void onError(FacebookException error) {
        TwLog.w(getClass(), "Facebook error while authenticating!", error);
        // Log out the current token
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Logging out only when a token exists clears a stale session before the failure event is
        // posted.
        if(token != null){
            LoginManager.getInstance().logOut();
        }

        EventBus.getDefault().post(new AuthenticationFailedEvent(false));
    }

}

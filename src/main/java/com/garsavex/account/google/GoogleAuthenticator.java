package com.garsavex.account.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

/**
 * An {@link Authenticator} implementation that authenticates against Google using Google Sign-In.
 */
public class GoogleAuthenticator implements Authenticator,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * The resolution request code for Google on activity results callback.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1;

    /**
     * The Google API client. This is transient because it's initialized
     * at {@link #initialize(Context)} time.
     */
    private transient GoogleApiClient mApiClient;

    /**
     * The sign in options for Google.
     */
    private transient GoogleSignInOptions mSignInOptions;

    /**
     * A boolean flag indicating whether a started authentication phase exists.
     */
    private transient volatile boolean mIsAuthenticating;

    /**
     * The pending runnable that will be run as soon as the GoogleApiClient is connected.
     */
    private transient volatile Runnable mPendingRunnable;

    /**
     * Initializes this Authenticator based on the context provided.
     *
     * @param context The context in which this is to be initialized in.
     */
    private void initialize(Context context) {

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        final String webClientId = AppState.getInstance()
                .getServerConfig().getGoogleSignInClientId("com.garsavex.miniapp_298511_free");

        // Options and client are built once per instance; later calls reuse them, so a different
        // context passed later is not applied.
        if (mSignInOptions == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

            // An empty client id from the server config falls back to the id bundled in the app
            // resources.
            if (!webClientId.isEmpty()) {
                builder.requestIdToken(webClientId);
            } else {
                builder.requestIdToken(context.getString(R.string.google_identity_server_client_id));
            }
            mSignInOptions = builder.requestEmail()
                    .build();
        }

        if (mApiClient == null) {
            mApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, mSignInOptions)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Connecting is asynchronous; work requested before onConnected is parked in the
            // pending runnable.
            mApiClient.connect();
        } else if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
            mApiClient.connect();
        }
    }

    @Override
    public void authenticateForSignIn(final Activity activity) {
        initialize(activity);
        setAuthenticating(true);

        final ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                activity.startActivityForResult(
                        Auth.GoogleSignInApi.getSignInIntent(mApiClient), REQUEST_CODE_GOOGLE_SIGN_IN);
            }
        };

        // Only one pending runnable is kept: a second request made before connecting replaces the
        // first.
        if (mApiClient.isConnected()) {
            // Signing out first clears the previously chosen account so the sign-in intent asks
            // again; the intent starts whatever status signOut reports.
            Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
        } else {
            // Wait until API Client is connected to do this
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
                }
            });
        }
    }

    @Override
    public void authenticateForSignIn(final Fragment fragment) {
        // The fragment must be attached, since its activity is the context for the client.
        initialize(fragment.getActivity());
        setAuthenticating(true);

        final ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                fragment.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mApiClient), REQUEST_CODE_GOOGLE_SIGN_IN);
            }
        };

        if (mApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
        } else {
            // Wait until API Client is connected to do this
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
                }
            });
        }
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        initialize(context);
        // Marked as authenticating so that a connection failure before connecting posts a failure
        // event.
        setAuthenticating(true);

        if (mApiClient.isConnected()) {
            signInSilently();
        } else {
            // Wait until API Client is connected to do this
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    signInSilently();
                }
            });
        }
    }

    /**
     * Sign the user in silently. This should only be called once the api client is connected.
     */
    private void signInSilently() {
        final OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mApiClient);
        // isDone is true when a result is available at once; otherwise it arrives through the
        // callback. Both branches post the same events.
        if (opr.isDone()) {
            final GoogleSignInResult result = opr.get();
            final GoogleSignInAccount account = result.getSignInAccount();
            if (account != null) {
                EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new GoogleIdentityProvider(account.getIdToken())));
            } else {
                EventBus.getDefault().post(new AuthenticationFailedEvent(false));
            }
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    final GoogleSignInAccount account = googleSignInResult.getSignInAccount();
                    if (account != null) {
                        EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new GoogleIdentityProvider(account.getIdToken())));
                    } else {
                        EventBus.getDefault().post(new AuthenticationFailedEvent(false));
                    }
                }
            });
        }
    }

    @Override
    public void invalidateSession(Context context) {
        initialize(context);
        // Cleared first so that a connection failure during sign-out posts no failure event.
        setAuthenticating(false);
        if (mApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mApiClient);
        } else {
            // Wait until API Client is connected to do this
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored; code 1 must stay unique among the host's
        // requests.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                final GoogleSignInAccount account = result != null ? result.getSignInAccount() : null;

                if (account != null) {
                    EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new GoogleIdentityProvider(account.getIdToken())));
                } else {
                    EventBus.getDefault().post(new AuthenticationFailedEvent(false));
                }
            } else {
                // Any code other than OK or CANCELED is reported as a failure that is not a
                // cancellation.
                EventBus.getDefault().post(new AuthenticationFailedEvent(resultCode == Activity.RESULT_CANCELED));
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Parked work is dropped on failure; a failure event is posted only while an
        // authentication is marked as started.
        setPendingRunnable(null);
        if (mIsAuthenticating) {
            setAuthenticating(false);
            EventBus.getDefault().post(new AuthenticationFailedEvent(connectionResult.getErrorCode() == ConnectionResult.CANCELED));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mPendingRunnable != null) {
            // The runnable is taken and cleared before it runs, so a reconnect does not run it
            // twice. Clearing the flag here means a later connection failure posts no event for
            // this attempt.
            setAuthenticating(false);
            Runnable pendingRunnable = mPendingRunnable;
            setPendingRunnable(null);
            pendingRunnable.run();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; any pending runnable stays parked until the next onConnected.
        TwLog.i(getClass(), "onConnectionSuspended: " + cause);
    }

    /**
     * Sets the pending runnable for this object. This method is synchronized since it is possible (and likely) that
     * {@link #onConnected(Bundle)} and {@link #authenticateForSignIn(Activity)} will be invoked from different threads,
     * potentially introducing threading issues with the pending runnable.
     *
     * @param runnable The pending runnable to be set.
     * @see #mPendingRunnable
     */
    private synchronized void setPendingRunnable(Runnable runnable) {
        mPendingRunnable = runnable;
    }


    /**
     * Sets the authenticating status for this object. This method is synchronized since it is possible (and likely) that
     * {@link #onConnectionFailed(ConnectionResult)} and {@link #authenticateForSignIn(Activity)} will be invoked from different threads,
     * potentially introducing threading issues with the authenticating flag.
     *
     * @param authenticating Whether an authentication phase is in progress.
     * @see #mIsAuthenticating
     */
    private synchronized void setAuthenticating(boolean authenticating) {
        mIsAuthenticating = authenticating;
    }

}

/*
 * An Android sign-in screen that offers email/password sign-in, Facebook or Google authentication,
 * and a route to password reset. onCreateView binds the views, fills the email and password fields
 * from saved state or fragment arguments, registers on the default EventBus and may start an
 * automatic social sign-in. A click or the keyboard's Done action locks orientation, shows a
 * waiting dialog and either calls UserAccountManager.signInAsync directly or starts an
 * Authenticator, whose success event feeds back into the same signIn path. The onEventMainThread
 * handlers react to the sign-in and sign-up e-mail results by dismissing dialogs, unlocking
 * orientation and opening the next activity or showing an error. mAuthenticator and
 * mIdentityProvider carry state across these asynchronous round trips.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SendSignUpEmailFailedEvent;
import com.garsavex.account.SendSignUpEmailSuccessfulEvent;
import com.garsavex.account.SignInFailedEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.facebook.FacebookAuthenticator;
import com.garsavex.account.google.GoogleAuthenticator;
import com.garsavex.account.google.GoogleIdentityProvider;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

/**
 * The four buttons all share this fragment's onClick, and both text inputs share one focus
 * listener and one text watcher, so each callback branches on which view fired.
 */
public class SignInFragment extends AbstractFragment implements View.OnFocusChangeListener,
        ViewTextWatcher, TextView.OnEditorActionListener {
    /**
     * The authenticator selected by the user. Kept so that it receives the activity results of its
     * authentication flow.
     */
    private Authenticator mAuthenticator;

    /**
     * The identity provider which will be used for the actual sign in.
     */
    private IdentityProvider mIdentityProvider;

    /**
     * Argument key for the Serializable Authenticator read by checkForAutomaticSignIn; callers
     * must use this exact string value, not the constant's name.
     */
    static final String KEY_USER_AUTHENTICATOR = "USER_IDENTITY_PROVIDER";

    /**
     * Used both as a fragment argument and as a saved-state key, because parseArguments reads
     * whichever bundle applies.
     */
    static final String KEY_USER_EMAIL = "USER_EMAIL";

    static final String KEY_USER_PASSWORD = "USER_PASSWORD";

    /**
     * Honoured only on a fresh creation; after a recreation with saved state the flag is ignored
     * so the flow does not start twice.
     */
    static final String KEY_INITIATE_SIGN_IN_AUTOMATICALLY = "KEY_INITIATE_SIGN_IN_AUTOMATICALLY";

    private ScrollView mScrollView;

    private EditText mEmailInput;

    private Button mFacebookButton;

    private Button mGooglePlusButton;

    private EditText mPasswordInput;

    private Button mSignInButton;

    private View mResetPasswordButton;

    private TextInputLayout mEmailInputLayout;

    /**
     * The one delayed scroll still waiting to run, kept so that a newer focus change or
     * onDestroyView can cancel it.
     */
    private Runnable mPendingScroll;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_sign_in;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContentView is not assigned in this class, so the view returned below comes from the
        // superclass setup run here.
        super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.sign_in_fragment_scroll_view);
        mEmailInput = (EditText) findViewById(R.id.sign_in_fragment_input_email);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.sign_in_fragment_text_input_layout_email);
        mPasswordInput = (EditText) findViewById(R.id.sign_in_fragment_input_password);
        mFacebookButton = (Button) findViewById(R.id.sign_in_fragment_button_facebook);
        mGooglePlusButton = (Button) findViewById(R.id.sign_in_fragment_button_google_plus);
        mSignInButton = (Button) findViewById(R.id.sign_in_fragment_button_sign_in);
        mResetPasswordButton = findViewById(R.id.sign_in_fragment_button_reset_password);

        mEmailInput.clearFocus();
        // Routes text changes in this field to onTextChanged, which re-evaluates whether the
        // sign-in button is enabled.
        new ViewTextWatcherProxy(mEmailInput).setViewTextWatcher(this);
        mEmailInput.setOnFocusChangeListener(this);

        mPasswordInput.clearFocus();
        new ViewTextWatcherProxy(mPasswordInput).setViewTextWatcher(this);
        mPasswordInput.setOnFocusChangeListener(this);
        // Only the password field handles the Done action, so finishing the password triggers
        // sign-in from the keyboard.
        mPasswordInput.setOnEditorActionListener(this);

        mFacebookButton.setOnClickListener(this);

        mGooglePlusButton.setOnClickListener(this);

        mSignInButton.setOnClickListener(this);

        mResetPasswordButton.setOnClickListener(this);
        // Fields are filled before updateSignInButtonState so the button's initial enabled state
        // matches the restored or passed-in text.
        parseArguments(savedInstanceState);

        updateSignInButtonState();
        // Registering before checkForAutomaticSignIn makes sure results of an automatic sign-in
        // reach the event handlers below.
        EventBus.getDefault().register(this);
        checkForAutomaticSignIn(savedInstanceState);

        return mContentView;
    }

    /**
     * Checks if there was intent to sign in automatically and starts the authentication flow.
     */
    private void checkForAutomaticSignIn(Bundle savedInstanceState) {
        // Check for automatic sign-in only if the activity was not previously destroyed!
        if (savedInstanceState == null) {
            // Arguments may be absent; then no automatic sign-in happens. If the flag is set but
            // no authenticator was passed, only a warning is logged.
            Bundle bundle = getArguments();
            if (bundle != null && bundle.getBoolean(KEY_INITIATE_SIGN_IN_AUTOMATICALLY)) {
                Authenticator authenticator = (Authenticator)bundle.getSerializable(KEY_USER_AUTHENTICATOR);
                if (authenticator == null) {
                    TwLog.w(getClass(), "Received intent for automatic sign-in, but no identity provider was specified!");
                } else {
                    // Same preparation as a manual button press, so the result handlers can
                    // dismiss the dialog and unlock orientation uniformly.
                    ActivityHelper.lockOrientation(getActivity());
                    showWaitingDialog();
                    signIn(authenticator);
                }
            }
        }
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state wins over arguments, so text typed before a recreation replaces the values
        // originally passed in. A missing key yields null, which setText shows as an empty field.
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        mEmailInput.setText(bundle.getString(KEY_USER_EMAIL));
        mPasswordInput.setText(bundle.getString(KEY_USER_PASSWORD));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Social authenticators complete through an external activity; forwarding its result lets
        // the selected authenticator finish. With no authenticator chosen yet, only the superclass
        // sees the result.
        if (null != mAuthenticator) {
            mAuthenticator.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering first means the event handlers, which read the view fields, stop running
        // before those fields are nulled below.
        EventBus.getDefault().unregister(this);
        // Cancels a scheduled scroll so it cannot run against the scroll view after it is
        // released.
        mScrollView.removeCallbacks(mPendingScroll);

        mScrollView = null;
        mFacebookButton = null;
        mGooglePlusButton = null;
        mEmailInput = null;
        mEmailInputLayout = null;
        mPasswordInput = null;
        mSignInButton = null;
        mResetPasswordButton = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are trimmed, matching how the sign-in calls trim them, so restored text
        // carries no leading or trailing spaces.
        outState.putString(KEY_USER_EMAIL, mEmailInput.getText().toString().trim());
        outState.putString(KEY_USER_PASSWORD, mPasswordInput.getText().toString().trim());
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mPasswordInput.clearFocus();
        mEmailInput.clearFocus();
        // Moving focus to the main container keeps neither input focused after the keyboard is
        // hidden.
        findViewById(R.id.sign_in_fragment_main_container).requestFocus();
    }

    @Override
    public void onClick(View view) {
        hideKeyboardAndClearFocus();

        switch (view.getId()) {
            case R.id.sign_in_fragment_button_sign_in:
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                // Own-account sign-in wraps the trimmed password in the provider and passes the
                // trimmed email separately; the button is only enabled when both are non-empty.
                signIn(new GarsavexIdentityProvider(mPasswordInput.getText().toString().trim()), mEmailInput.getText()
                        .toString().trim());
                break;
            case R.id.sign_in_fragment_button_facebook:
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                signIn(new FacebookAuthenticator());
                break;
            case R.id.sign_in_fragment_button_google_plus:
                // Google sign-in depends on a resource flag. When off, a failed attempt is logged
                // with a provider built from an empty string and an info dialog is shown, without
                // locking orientation.
                if (getResources().getBoolean(R.bool.enable_google_identity_provider)) {
                    ActivityHelper.lockOrientation(getActivity());
                    showWaitingDialog();
                    signIn(new GoogleAuthenticator());
                } else {
                    AnalyticsManager.getInstance().logSignInAttempted(new GoogleIdentityProvider(""), false, true, 0);
                    getDialogManager().showInfo(getString(R.string.sign_in_fragment_google_not_ready_description));
                }
                break;
            case R.id.sign_in_fragment_button_reset_password:
                String emailString = mEmailInput.getText().toString().trim();
                Intent intent = Patterns.EMAIL_ADDRESS.matcher(emailString).matches()
                        ? ResetPasswordActivity.newIntent(emailString, getActivity())
                        : ResetPasswordActivity.newIntent(getActivity());
                startActivity(intent);
                break;
        }
    }

    /**
     * Starts the authentication of the given {@link Authenticator}
     */
    private void signIn(Authenticator authenticator) {
        // Stored before starting so onActivityResult can forward results to it; the Authentication
        // event handlers below continue the flow.
        mAuthenticator = authenticator;
        mAuthenticator.authenticateForSignIn(this);
    }

    private void smoothScrollToEmailInput() {
        if (!isViewDestroyed()) {
            // Each focus gain cancels the previous pending scroll and schedules a new one 1000 ms
            // later, so rapid focus changes produce a single scroll.
            mScrollView.removeCallbacks(mPendingScroll);
            mPendingScroll = new Runnable() {
                @Override
                public void run() {
                    // Rechecked because the runnable runs a second later, by which time the view
                    // may have been destroyed.
                    if (!isViewDestroyed()) {
                        mScrollView.smoothScrollTo(
                            0,
                            findViewById(R.id.sign_in_fragment_text_input_layout_email).getTop());
                    }
                }
            };
            mScrollView.postDelayed(mPendingScroll, 1000);
        }
    }

    /**
     *  @see View.OnFocusChangeListener#onFocusChange(View, boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Both inputs scroll to the top of the email layout when they gain focus; losing focus
        // does nothing.
        if (hasFocus) {
            smoothScrollToEmailInput();
        }
    }

    private boolean hasAllDataForGarsavexSignIn() {
        // The null checks cover calls after onDestroyView; text is trimmed, so "   " counts as
        // empty and keeps the button disabled.
        return mEmailInput != null && mPasswordInput != null
                && !mEmailInput.getText().toString().trim().isEmpty()
                && !mPasswordInput.getText().toString().trim().isEmpty();
    }

    private void updateSignInButtonState() {
        // Run once at creation and again on every text change in either field.
        mSignInButton.setEnabled(hasAllDataForGarsavexSignIn());
    }

    /**
     * @see ViewTextWatcher#onTextChanged(EditText, CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(EditText view, CharSequence s, int start, int before, int count) {
        updateSignInButtonState();
        if (view == mEmailInput) {
            // Editing the email replaces any error shown on its layout, such as the one set for
            // error code 1010.
            mEmailInputLayout.setError("");
        }
    }

    /**
     * @see ViewTextWatcher#beforeTextChanged(EditText, CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(EditText view, CharSequence s, int start, int count, int after) {
        // ignore
    }

    /**
     * @see ViewTextWatcher#afterTextChanged(EditText, Editable)
     */
    @Override
    public void afterTextChanged(EditText view, Editable s) {
        // ignore
    }

    /**
     * @see TextView.OnEditorActionListener#onEditorAction(TextView, int, KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        // Only IME_ACTION_DONE starts sign-in, and only with both fields filled, since the
        // disabled button state does not guard this path.
        if (action == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();
            if (hasAllDataForGarsavexSignIn()) {
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                signIn(new GarsavexIdentityProvider(mPasswordInput.getText().toString().trim()), mEmailInput.getText()
                        .toString().trim());
            }
        }

        // Returning false leaves the action unconsumed, so the keyboard's default handling of Done
        // still runs.
        return false;
    }

    private void signIn(IdentityProvider identityProvider, String email) {
        // Kept for the result handlers, which log analytics with it and pass it on to
        // CompleteSignupActivity and DeviceLimitReachedActivity.
        mIdentityProvider = identityProvider;

        // The email is null on the authenticator path, where the provider itself carries the
        // identity data.
        UserAccountManager.getInstance().signInAsync(
                mIdentityProvider,
                email,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                true,
                getLanguage());
    }

    ////////////////////////////
    // EventBus subscriptions //
    ////////////////////////////

    /**
     * Handles the {@link SignInSuccessfulEvent}
     */
    public void onEventMainThread(SignInSuccessfulEvent event) {
        // Logs success, releases orientation and the dialog, then opens AccountActivity.
        AnalyticsManager.getInstance().logSignInAttempted(mIdentityProvider, true, true, 0);
        ActivityHelper.unlockOrientation(getActivity());
        getDialogManager().dismissDialog();
        startActivity(AccountActivity.newIntent(getActivity()));
        // Finishes the hosting activity unless that activity is AccountActivity itself.
        if (!isLaunchedFrom(AccountActivity.class)) { // if launched from AccountActivity don't finish it!
            finish();
        }
    }

    /**
     * Handles the {@link SignInFailedEvent}
     */
    public void onEventMainThread(SignInFailedEvent event) {
        String errorMessage = event.getErrorMessage();

        // Without a message only a failed sign-in is logged and a generic toast shown.
        if (errorMessage == null) {
            dismissWaitingDialog();
            ActivityHelper.unlockOrientation(getActivity());
            AnalyticsManager.getInstance().logSignInAttempted(mIdentityProvider, false, true, event.getErrorCode());
            showGenericErrorToast();
        } else {
            // Error code 1008 continues with a sign-up using the social sign-in data.
            if (event.getErrorCode() == 1008) {
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, true, 0);
            } else if (!(mIdentityProvider instanceof GarsavexIdentityProvider)) {
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, false, event.getErrorCode());
            } else {
                AnalyticsManager.getInstance().logSignInAttempted(mIdentityProvider, false, true, event.getErrorCode());
            }

            switch (event.getErrorCode()) {
                case 1005:
                case 1007:
                    // 1005 and 1007 are handled exactly like the default case.
                    dismissWaitingDialog();
                    ActivityHelper.unlockOrientation(getActivity());
                    getDialogManager().showError(errorMessage);
                    break;

                case 1006:
                    // Orientation stays locked here; showUnconfirmedEmailErrorMessage unlocks it
                    // unless the user asks to resend the link.
                    dismissWaitingDialog();
                    showUnconfirmedEmailErrorMessage(errorMessage);
                    break;

                case 1008:
                    // The waiting dialog closes but orientation stays locked while
                    // CompleteSignupActivity receives the provider and the event's code.
                    dismissWaitingDialog();
                    startActivity(CompleteSignupActivity.newIntent(mIdentityProvider, event.getCode(), getActivity()));
                    break;

                case 1009:
                    dismissWaitingDialog();
                    ActivityHelper.unlockOrientation(getActivity());
                    startActivity(
                            DeviceLimitReachedActivity.newIntent(
                                    event.getUserId(),
                                    event.getCode(),
                                    mIdentityProvider,
                                    mEmailInput.getText().toString().trim(),
                                    event.getImmutableDeviceList(),
                                    event.getActiveDeviceLimit(),
                                    getActivity())
                    );
                    break;

                default:
                    dismissWaitingDialog();
                    ActivityHelper.unlockOrientation(getActivity());
                    getDialogManager().showError(errorMessage);
                    break;
            }
        }
    }

    /**
     * Handles the {@link SendSignUpEmailSuccessfulEvent}
     */
    public void onEventMainThread(SendSignUpEmailSuccessfulEvent event) {
        // Sign-up link sent: closes the dialog, unlocks orientation and opens CheckEmailActivity
        // with the SIGNUP action and the typed email, then finishes the hosting activity after a
        // slide-up transition.
        getDialogManager().dismissDialog();
        Activity activity = getActivity();

        ActivityHelper.unlockOrientation(activity);

        String email = mEmailInput.getText().toString().trim();
        String description = getString(R.string.check_email_fragment_description_reset_password);
        Intent intent = CheckEmailActivity.newIntent(CheckEmailActivity.Action.SIGNUP, email, activity);
        startActivity(new Intent(intent));
        ActivityHelper.transitionSlideUp(activity);
        getActivity().finish();
    }

    /**
     * Handles the {@link SendSignUpEmailFailedEvent}
     */
    public void onEventMainThread(SendSignUpEmailFailedEvent event) {
        getDialogManager().dismissDialog();

        String errorMessage = event.getErrorMessage();
        // With no message, orientation is unlocked and a generic toast shown.
        if (errorMessage == null) {
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
        } else {
            switch (event.getErrorCode()) {
                // 1010 marks the email field with the message and focuses it so the user can
                // correct the address.
                case 1010:
                    mEmailInputLayout.setError(errorMessage);
                    mEmailInput.requestFocus();
                    ActivityHelper.unlockOrientation(getActivity());
                    break;
                case 1011:
                    // 1011 leaves orientation locked; the prompt's button handler unlocks it.
                    showAlreadyRegisteredErrorMessage(errorMessage);
                    break;
                default:
                    ActivityHelper.unlockOrientation(getActivity());
                    showGenericErrorToast();
            }
        }
    }

    /**
     * Handles the {@link AuthenticationFailedEvent}
     */
    public void onEventMainThread(AuthenticationFailedEvent event) {
        // Every authentication failure clears the dialog and unlocks orientation; the toast
        // appears only when the user did not cancel, so backing out stays silent.
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        if (!event.isCanceled()) {
            showGenericErrorToast();
        }
    }

    /**
     * Handles the {@link AuthenticationSuccessfulEvent}
     */
    public void onEventMainThread(AuthenticationSuccessfulEvent event) {
        // here we need the type of the provider by the Authenticator because we need to sign-in with the data from the provider (token, etc.)
        // not to use the email that the user has typed int the email edit texts
        signIn(event.getProvider(), null);
    }

    private void showAlreadyRegisteredErrorMessage(String errorMessage) {
        // Prompt with a sign-in action and an OK button; any button press unlocks orientation.
        getDialogManager().showPromptUser(
                getString(R.string.common_info),
                errorMessage,
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_ok),
                null
        ).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.unlockOrientation(getActivity());
                // BUTTON1 is the framework's older name for BUTTON_POSITIVE; it reopens
                // SignInActivity prefilled with the typed email and finishes the current activity.
                if (which == DialogInterface.BUTTON1) {
                    startActivity(SignInActivity.newIntent(mEmailInput.getText().toString().trim(), getActivity()));
                    getActivity().finish();
                }
            }
        });
    }

    private void showUnconfirmedEmailErrorMessage(String errorMessage) {
        final String email = mEmailInput.getText().toString().trim();
        // The resend option is offered only when the typed email is a valid address by
        // Patterns.EMAIL_ADDRESS.
        final boolean showResendOption = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        DialogInterface.OnClickListener dialogButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing resend keeps orientation locked until a SendSignUpEmail result
                        // handler unlocks it; any other button unlocks at once.
                        if (showResendOption && which == DialogInterface.BUTTON1) {
                            UserAccountManager.getInstance().sendSignupEmailAsync(
                                    email,
                                    LocationManager.getInstance().getLastKnownLocation(),
                                    DeviceInfo.getInstance().getCountryIso(),
                                    getLanguage());
                        } else {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    }
                };

        // With a valid email the prompt shows a resend-link action beside OK; otherwise it offers
        // a single OK button.
        if (showResendOption) {
            getDialogManager().showPromptUser(
                    getString(R.string.common_info),
                    errorMessage,
                    null,
                    getString(R.string.common_account_resend_link),
                    getString(R.string.dialog_ok),
                    null
            ).setOnClickListener(dialogButtonClickListener);
        } else {
            getDialogManager().showPromptUser(
                    getString(R.string.common_info),
                    errorMessage,
                    null,
                    getString(R.string.dialog_ok),
                    null,
                    null
            ).setOnClickListener(dialogButtonClickListener);
        }
    }
}

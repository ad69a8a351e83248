/*
 * Finishes a sign-up in three asynchronous steps that are driven by EventBus results. The code
 * comes from the arguments or from the code parameter of the link that opened the activity, and it
 * is verified first; the verified user id in mUserId gates the save button. A Garsavex sign-up has
 * its name and password checked by the server before signing up, whereas a social sign-up signs up
 * at once. Orientation is locked while each request runs and unlocked by the handler of its
 * result. A successful sign-in opens the account screen.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garsavex.R;
import com.garsavex.account.CheckUserInputFailedEvent;
import com.garsavex.account.CheckUserInputSuccessfulEvent;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.SignUpFailedEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.VerifyCodeResponse;

import de.greenrobot.event.EventBus;

/**
 * Completes a sign-up with the code the server issued: from the link of the sign-up e-mail
 * (the user chooses a user name and a password), or for a social account the server does not
 * know yet (the user chooses a user name). The code is verified first, which yields the user id.
 */
public class CompleteSignupFragment extends AbstractFragment {

    static final String KEY_IDENTITY_PROVIDER = "IDENTITY_PROVIDER";
    static final String KEY_CODE = "CODE";
    /**
     * Keeps the verified user id across recreation, so the code is not verified a second time.
     */
    private static final String KEY_USER_ID = "USER_ID";

    private static final String URI_PARAMETER_CODE = "code";

    /**
     * The social identity to sign up with; null for a Garsavex account.
     */
    private IdentityProvider mIdentityProvider;
    private String mCode;
    /**
     * The user id the verified code belongs to; 0 until the code is verified.
     */
    private long mUserId;

    private EditText mUsernameInput;
    private TextInputLayout mPasswordInputLayout;
    private EditText mPasswordInput;
    private CheckBox mNewsletterCheckBox;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.account_complete_signup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            // With the empty bundle, the reads below return null when no arguments were given.
            args = Bundle.EMPTY;
        }
        mIdentityProvider = (IdentityProvider) args.getSerializable(KEY_IDENTITY_PROVIDER);
        mCode = args.getString(KEY_CODE);
        if (mCode == null) {
            // Opened by the link of the sign-up e-mail
            final Uri uri = getActivity().getIntent().getData();
            // A link without a code parameter leaves mCode null, which ends the screen below.
            mCode = (uri != null) ? uri.getQueryParameter(URI_PARAMETER_CODE) : null;
        }
        // A restored id other than 0 skips verification below, and a fresh start begins at 0.
        mUserId = savedInstanceState != null ? savedInstanceState.getLong(KEY_USER_ID) : 0L;

        mUsernameInput = (EditText) findViewById(R.id.account_complete_signup_input_username);
        mPasswordInputLayout = (TextInputLayout) findViewById(R.id.account_complete_signup_text_input_layout_password);
        mPasswordInput = (EditText) findViewById(R.id.account_complete_signup_input_password);
        mNewsletterCheckBox = (CheckBox) findViewById(R.id.account_complete_signup_checkbox_newsletter);
        findViewById(R.id.account_complete_signup_button_save).setOnClickListener(this);
        // A social account signs in with its token, not with a password
        mPasswordInputLayout.setVisibility(mIdentityProvider == null ? View.VISIBLE : View.GONE);

        // Registered before the verification request is sent, so its result event reaches this
        // fragment.
        EventBus.getDefault().register(this);

        if (mCode == null) {
            TwLog.e(getClass(), "No code received to complete the sign-up!");
            showGenericErrorToast();
            // Without a code nothing can be verified or saved, so the screen closes after a toast.
            finish();
        } else if (mUserId == 0L) {
            // Orientation stays locked until a verify result arrives: the success handler unlocks
            // it, and the failure handler unlocks it when its dialog closes.
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            UserAccountManager.getInstance().verifyCodeAsync(mCode, DeviceInfo.getInstance().getCountryIso(), getLanguage());
        }

        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved. The code and the identity provider are read from the arguments
        // again.
        outState.putLong(KEY_USER_ID, mUserId);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views are cleared, so no later event reaches the nulled fields.
        EventBus.getDefault().unregister(this);
        mUsernameInput = null;
        mPasswordInputLayout = null;
        mPasswordInput = null;
        mNewsletterCheckBox = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Taps before verification has set the user id do nothing.
        if (view.getId() != R.id.account_complete_signup_button_save || mUserId == 0L) {
            return;
        }

        final String username = mUsernameInput.getText().toString().trim();
        final String password = mPasswordInput.getText().toString().trim();
        // For a social account only the name is required, so a name with an empty password goes
        // on. A Garsavex account with an empty name or password returns without any message.
        if (username.isEmpty() || (mIdentityProvider == null && password.isEmpty())) {
            return;
        }

        hideSoftTouchKeyboard(view);
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        if (mIdentityProvider == null) {
            // The server checks the name and password first. Its success event carries both
            // values, so signUp runs from that handler.
            UserAccountManager.getInstance().checkUserInputAsync(mUserId, username, password, getLanguage());
        } else {
            signUp(mIdentityProvider, username);
        }
    }

    private void signUp(final IdentityProvider identityProvider, final String username) {
        // Sends the verified user id together with the code, the last known location, the country,
        // the newsletter choice and the language. The result arrives as SignInSuccessfulEvent or
        // SignUpFailedEvent.
        UserAccountManager.getInstance().signUpAsync(mUserId,
                mCode,
                identityProvider,
                username,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                mNewsletterCheckBox.isChecked(),
                getLanguage());
    }

    public void onEventMainThread(VerifyCodeSuccessfulEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        final VerifyCodeResponse response = event.getResponse();
        // Setting mUserId enables the save button. The name the server suggests is put into the
        // input so that the user can change it.
        mUserId = response.getUserId();
        mUsernameInput.setText(response.getUserName());
        if (!TextUtils.isEmpty(response.getPasswordHint())) {
            // For example, a hint "8+ characters" shows as the password label followed by ", 8+
            // characters".
            mPasswordInputLayout.setHint(getString(R.string.common_account_password) + ", " + response.getPasswordHint());
        }
    }

    public void onEventMainThread(VerifyCodeFailedEvent event) {
        dismissWaitingDialog();
        final String error = event.getErrorMessage();
        // Without a verified code the sign-up cannot go on, so closing the error dialog unlocks
        // the orientation and closes the screen.
        getDialogManager().showError(TextUtils.isEmpty(error) ? getString(R.string.common_error) : error)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(getActivity());
                        finish();
                    }
                });
    }

    public void onEventMainThread(CheckUserInputSuccessfulEvent event) {
        // A check result for another user id is ignored.
        if (event.getUserId() == mUserId) {
            // The checked password becomes a Garsavex identity for the sign-up.
            signUp(new GarsavexIdentityProvider(event.getPassword()), event.getUsername());
        }
    }

    public void onEventMainThread(CheckUserInputFailedEvent event) {
        // Unlike a verify failure, the screen stays open so the user can correct the input and
        // save again.
        showError(event.getErrorMessage());
    }

    public void onEventMainThread(SignUpFailedEvent event) {
        showError(event.getErrorMessage());
    }

    /**
     * The user is signed in with the new account.
     */
    public void onEventMainThread(SignInSuccessfulEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        // Because of the flags set in its newIntent, this brings back an existing account screen,
        // which on resume shows the signed-in fragment.
        startActivity(AccountActivity.newIntent(getActivity()));
        finish();
    }

    private void showError(final String errorMessage) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        // An empty message gives a generic toast, and a server message gives an error dialog.
        if (TextUtils.isEmpty(errorMessage)) {
            showGenericErrorToast();
        } else {
            getDialogManager().showError(errorMessage);
        }
    }
}

/*
 * Completes a password reset: it gets a reset code, has UserAccountManager verify it, then takes a
 * new password and submits it. onCreateView reads the code from saved state, from the arguments or
 * from the launching intent's URI. Unless the code was already verified, it locks orientation,
 * shows a waiting dialog and starts verification. Every async result arrives as an EventBus event
 * handled on the main thread, and the handlers unlock orientation as outcomes arrive. A successful
 * reset may sign the current user out before a success dialog opens AccountActivity. Subscription
 * starts in onCreateView and ends in onDestroyView, so events are only handled while the view
 * exists.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.garsavex.account.ResetPasswordFailedEvent;
import com.garsavex.account.ResetPasswordSuccessfulEvent;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.VerifyCodeResponse;

import de.greenrobot.event.EventBus;

public class CompleteResetPasswordFragment extends AbstractFragment implements TextWatcher,
        TextView.OnEditorActionListener, View.OnFocusChangeListener {

    /**
     * These keys are read by parseArguments from either the fragment arguments or the saved
     * instance state, and written by onSaveInstanceState.
     */
    private static final String KEY_CODE = "CODE";
    private static final String KEY_PASSWORD = "PASSWORD";
    private static final String KEY_PASSWORD_HINT = "PASSWORD_HINT";
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_CODE_VERIFIED = "CODE_VERIFIED";

    /**
     * Name of the query parameter read from the intent's data URI when no bundle supplies a code.
     */
    private static final String URI_PARAMETER_CODE = "code";

    private String mCode;
    private String mPassword;
    private String mPasswordHint;
    /**
     * Filled from the verify response or from a bundle, where a missing key reads as 0;
     * ResetPasswordFailedEvent is only handled when its user id matches this value.
     */
    private long mUserId;
    private String mUsername;
    private boolean mCodeVerified;

    private ScrollView mScrollView;
    private TextInputLayout mPasswordInputLayout;
    private EditText mPasswordInput;
    private Button mSaveButton;
    /**
     * Last scroll posted to the scroll view, kept so a later focus change can cancel it before
     * posting a new one.
     */
    private Runnable mPendingScroll;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_complete_reset_password;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        // When no code is found, parseArguments finishes the activity, but the view setup below
        // still runs.
        parseArguments(savedInstanceState);

        mScrollView = (ScrollView)findViewById(R.id.complete_reset_password_fragment_scroll_view);
        mPasswordInputLayout = (TextInputLayout)findViewById(
                R.id.complete_reset_password_fragment_text_input_layout_password);
        mPasswordInput = (EditText)findViewById(R.id.complete_reset_password_fragment_input_password);
        mSaveButton = (Button)findViewById(R.id.complete_reset_password_fragment_button_save);

        // After recreation with an already verified code, the saved fields refill the input with
        // no network call; otherwise orientation stays locked until a verify event arrives.
        if (!mCodeVerified) {
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();

            UserAccountManager.getInstance().verifyCodeAsync(mCode, DeviceInfo.getInstance()
                    .getCountryIso(), getLanguage());
        } else {
            populateInputsInternal();
            showSoftTouchKeyboard(mPasswordInput);
        }

        // The field starts empty before verification, so the save button starts disabled.
        updateSaveButtonState();

        // Subscribe events
        EventBus.getDefault().register(this);

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state takes priority over arguments; Bundle.EMPTY lets the getters below return
        // null, false or 0 instead of failing on a null bundle.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }

        mCode = bundle.getString(KEY_CODE);
        // Falls back to the intent URI, so a link carrying ?code=abc yields mCode "abc".
        if (mCode == null) {
            // Maybe an App Link/Deep Link triggered
            Intent intent = getActivity().getIntent();
            Uri uri = intent.getData();

            mCode = (uri != null) ? uri.getQueryParameter(URI_PARAMETER_CODE) : null;
        }

        // Without a code, the remaining fields keep their defaults and the screen closes.
        if (mCode == null) {
            TwLog.e(getClass(), "No code received to complete the registration!");
            showGenericErrorToast();
            getActivity().finish();
        } else {
            TwLog.i(getClass(), "Received verification code");
            mUsername = bundle.getString(KEY_USERNAME);
            mCodeVerified = bundle.getBoolean(KEY_CODE_VERIFIED, false);
            mUserId = bundle.getLong(KEY_USER_ID);
            mPassword = bundle.getString(KEY_PASSWORD);
            mPasswordHint = bundle.getString(KEY_PASSWORD_HINT);
        }
    }

    /**
     * Listeners are only attached here, which runs only once the code is verified. Before that,
     * typing does not update the save button and it has no click handler.
     */
    private void populateInputsInternal() {
        mPasswordInput.setText(mPassword);
        mPasswordInputLayout.setHint(mPasswordHint);

        mSaveButton.setOnClickListener(this);
        mPasswordInput.setOnFocusChangeListener(this);
        mPasswordInput.addTextChangedListener(this);
        mPasswordInput.setOnEditorActionListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(KEY_CODE, mCode);
        savedInstanceState.putBoolean(KEY_CODE_VERIFIED, mCodeVerified);
        savedInstanceState.putLong(KEY_USER_ID, mUserId);
        savedInstanceState.putString(KEY_USERNAME, mUsername);
        // Saves the trimmed text currently in the field rather than mPassword, so a restored
        // screen shows what the user typed.
        savedInstanceState.putString(KEY_PASSWORD, mPasswordInput.getText().toString().trim());
        savedInstanceState.putString(KEY_PASSWORD_HINT, mPasswordHint);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribe events
        EventBus.getDefault().unregister(this);

        mScrollView = null;
        mPasswordInputLayout = null;
        mPasswordInput = null;
        mSaveButton = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.complete_reset_password_fragment_button_save:
                // The password is trimmed here, the same way hasAllData checks it.
                resetPassword(mUserId, mCode, mPasswordInput.getText().toString().trim());
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // On "done" hide the soft keyboard and submit if possible
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();

            // Done only submits when the field is non-empty, mirroring the save button's enabled
            // state.
            if (hasAllData()) {
                resetPassword(mUserId, mCode, mPasswordInput.getText().toString().trim());
            }
        }

        // Returning false leaves the event unconsumed, so the default editor action handling still
        // runs.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (view == mPasswordInput && focused) {
            smoothScrollToPasswordInput();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        updateSaveButtonState();

        // Clean up error
        mPasswordInputLayout.setError("");
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    private void updateSaveButtonState() {
        mSaveButton.setEnabled(hasAllData());
    }

    private boolean hasAllData() {
        // Whitespace-only input counts as empty: "  " trims to "", so save stays disabled.
        return !mPasswordInput.getText().toString().trim().isEmpty();
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);

        mPasswordInput.clearFocus();

        // And set the focus on something else
        View mainView = findViewById(R.id.complete_reset_password_fragment_main_container);
        mainView.requestFocus();
    }

    private void smoothScrollToPasswordInput() {
        if (!isViewDestroyed()) {
            // Cancels any scroll still pending, so repeated focus changes within a second produce
            // a single scroll.
            mScrollView.removeCallbacks(mPendingScroll);

            // Scroll with a delay
            mPendingScroll = new Runnable() {
                @Override
                public void run() {
                    // Checked again because the runnable runs 1000 ms later, by which time the
                    // view may have been destroyed.
                    if (!isViewDestroyed()) {
                        mScrollView.smoothScrollTo(0,
                                findViewById(R.id.complete_reset_password_fragment_text_input_layout_password).getTop());
                    }
                }
            };
            mScrollView.postDelayed(mPendingScroll, 1000);
        }
    }

    private void resetPassword(long userId, String code, String password) {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();

        // The result arrives as a ResetPasswordSuccessfulEvent or a ResetPasswordFailedEvent.
        UserAccountManager.getInstance().resetPasswordAsync(userId, code, password, getLanguage());
    }

    /**
     * Shows an error dialog whose dismissal unlocks orientation, optionally opens AccountActivity,
     * and finishes the activity; nothing happens if the activity is gone or already finishing.
     */
    private void showFinalError(String message, final boolean redirectToAccountScreen) {
        getDialogManager().showError(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Activity activity = getActivity();

                if (activity != null && !activity.isFinishing()) {
                    ActivityHelper.unlockOrientation(activity);

                    if (redirectToAccountScreen) {
                        startActivity(AccountActivity.newIntent(getActivity()));
                    }

                    activity.finish();
                }
            }
        });
    }

    public void onEventMainThread(VerifyCodeSuccessfulEvent event) {
        // Marks the code as verified so onSaveInstanceState stores it and a recreated fragment
        // skips verification.
        mCodeVerified = true;

        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        VerifyCodeResponse response = event.getResponse();
        // The hint becomes the localized password label, a comma, then the server's hint, e.g.
        // "Password, your pet's name".
        mPasswordHint = getString(R.string.common_account_password) + ", " + response.getPasswordHint();
        mUserId = response.getUserId();
        mUsername = response.getUserName();

        populateInputsInternal();
        showSoftTouchKeyboard(mPasswordInput);
    }

    public void onEventMainThread(VerifyCodeFailedEvent event) {
        String error = event.getErrorMessage();
        if (TextUtils.isEmpty(error)) {
            error = getString(R.string.common_error);
        }

        // Any verification failure ends the screen and redirects to AccountActivity, using the
        // generic error text when the event carries none.
        showFinalError(error, true);
    }

    public void onEventMainThread(ResetPasswordFailedEvent event) {
        // Failures for a different user id are ignored, and the waiting dialog stays up.
        if (event.getUserId() == mUserId) {
            dismissWaitingDialog();

            String error = event.getErrorMessage();

            // With no message, only a toast is shown and the user stays on the screen to retry.
            if (TextUtils.isEmpty(error)) {
                ActivityHelper.unlockOrientation(getActivity());
                showGenericErrorToast();
            } else {
                // Error code 1004 is shown inline on the password field and the screen stays open;
                // every other code ends the screen through showFinalError.
                switch (event.getErrorCode()) {
                    default:
                        showFinalError(error, true);
                        break;
                    case 1004:
                        mPasswordInputLayout.setError(error);

                        showSoftTouchKeyboard(mPasswordInput);
                        ActivityHelper.unlockOrientation(getActivity());
                        break;
                }
            }
        }
    }

    public void onEventMainThread(ResetPasswordSuccessfulEvent event) {
        UserAccountManager accountManager = UserAccountManager.getInstance();

        // When a user is signed in, the waiting dialog stays up until a sign-out event arrives;
        // otherwise success is shown at once.
        if (accountManager.getSignedInUser() != null) {
            accountManager.signOutAsync();
        } else {
            dismissWaitingDialog();
            showSuccessMessage();
        }
    }

    public void onEventMainThread(SignOutSuccessfulEvent event) {
        dismissWaitingDialog();
        showSuccessMessage();
    }

    /**
     * A failed sign-out only shows a toast, and the screen stays open.
     */
    public void onEventMainThread(SignOutFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    /**
     * Dismissing the info dialog unlocks orientation, opens AccountActivity and finishes this
     * screen.
     */
    private void showSuccessMessage() {
        getDialogManager().showInfo(getString(
                R.string.reset_password_fragment_success_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            ActivityHelper.unlockOrientation(getActivity());
                            startActivity(AccountActivity.newIntent(getActivity()));
                            finish();
                        }
                    });
    }
}

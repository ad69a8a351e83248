/*
 * Collects an e-mail address and, depending on the action in the arguments, asks
 * UserAccountManager to send either the sign-up e-mail or the password reset e-mail. send() locks
 * orientation and shows a waiting dialog. The answer comes back as one of four events on the
 * default EventBus, and each handler acts only when the event matches mAction. Success opens
 * CheckEmailActivity with the address and finishes; failure unlocks orientation and shows the
 * server's message. The typed address survives recreation through onSaveInstanceState.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.SendResetPasswordEmailFailedEvent;
import com.garsavex.account.SendResetPasswordEmailSuccessfulEvent;
import com.garsavex.account.SendSignUpEmailFailedEvent;
import com.garsavex.account.SendSignUpEmailSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;

import de.greenrobot.event.EventBus;

/**
 * Asks for the user's e-mail address and has the server send the link to sign up
 * ({@link CheckEmailActivity.Action#SIGNUP}) or to reset the password
 * ({@link CheckEmailActivity.Action#RESET_PASSWORD}) to it.
 */
public class SendEmailFragment extends AbstractFragment implements TextView.OnEditorActionListener {

    /**
     * These keys are shared with the activities that fill the intent extras read here as
     * arguments: KEY_ACTION holds a CheckEmailActivity.Action and KEY_EMAIL an address that may be
     * null.
     */
    static final String KEY_ACTION = "ACTION";
    static final String KEY_EMAIL = "USER_EMAIL";

    private CheckEmailActivity.Action mAction;
    private TextInputLayout mEmailInputLayout;
    private EditText mEmailInput;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.account_send_email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final Bundle args = getArguments();
        // Any action other than SIGNUP is treated as a password reset, both for the description
        // here and in send().
        mAction = (CheckEmailActivity.Action) args.getSerializable(KEY_ACTION);

        mEmailInputLayout = (TextInputLayout) findViewById(R.id.account_send_email_text_input_layout_email);
        mEmailInput = (EditText) findViewById(R.id.account_send_email_input_email);
        ((TextView) findViewById(R.id.account_send_email_description)).setText(mAction == CheckEmailActivity.Action.SIGNUP
                ? R.string.account_send_email_description_signup
                : R.string.account_send_email_description_reset_password);

        // Saved state wins over the arguments, so after recreation the last typed address comes
        // back instead of the one the screen opened with; a null address leaves the field empty.
        mEmailInput.setText((savedInstanceState != null ? savedInstanceState : args).getString(KEY_EMAIL));
        mEmailInput.setOnEditorActionListener(this);
        findViewById(R.id.account_send_email_button_send).setOnClickListener(this);

        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EMAIL, mEmailInput.getText().toString().trim());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // The views are dropped with the layout; the handlers that use them can no longer be
        // called, since unregistering happens just above.
        mEmailInputLayout = null;
        mEmailInput = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.account_send_email_button_send) {
            send();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            send();
        }
        // Always returns false, even after sending, so the editor's default handling of the action
        // still runs.
        return false;
    }

    private void send() {
        final String email = mEmailInput.getText().toString().trim();
        // A blank address does nothing: no error is shown, no dialog appears and no request is
        // sent.
        if (email.isEmpty()) {
            return;
        }

        hideSoftTouchKeyboard(mEmailInput);
        // Removes a server error left on the field by an earlier failed attempt before the new
        // request.
        mEmailInputLayout.setError("");
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();

        final UserAccountManager userAccountManager = UserAccountManager.getInstance();
        if (mAction == CheckEmailActivity.Action.SIGNUP) {
            // A sign-up also sends the last known location, the device's country code and the
            // language along with the address.
            userAccountManager.sendSignupEmailAsync(email,
                    LocationManager.getInstance().getLastKnownLocation(),
                    DeviceInfo.getInstance().getCountryIso(),
                    getLanguage());
        } else {
            userAccountManager.sendResetPasswordEmailAsync(email, getLanguage());
        }
    }

    /**
     * Every registered instance receives both kinds of events, so each handler reacts only when
     * the event's kind matches this screen's action; for example, a sign-up screen ignores a
     * reset-password success.
     */
    public void onEventMainThread(SendSignUpEmailSuccessfulEvent event) {
        if (mAction == CheckEmailActivity.Action.SIGNUP) {
            onEmailSent();
        }
    }

    public void onEventMainThread(SendSignUpEmailFailedEvent event) {
        if (mAction == CheckEmailActivity.Action.SIGNUP) {
            onEmailFailed(event.getErrorMessage(), event.getErrorCode());
        }
    }

    public void onEventMainThread(SendResetPasswordEmailSuccessfulEvent event) {
        if (mAction == CheckEmailActivity.Action.RESET_PASSWORD) {
            onEmailSent();
        }
    }

    public void onEventMainThread(SendResetPasswordEmailFailedEvent event) {
        if (mAction == CheckEmailActivity.Action.RESET_PASSWORD) {
            onEmailFailed(event.getErrorMessage(), event.getErrorCode());
        }
    }

    /**
     * Continues with the screen telling the user to check the mailbox.
     */
    private void onEmailSent() {
        final Activity activity = getActivity();
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(activity);
        // The address is read again from the field and trimmed as in send(). Finishing takes this
        // screen off the back stack behind the check-mailbox screen.
        startActivity(CheckEmailActivity.newIntent(mAction, mEmailInput.getText().toString().trim(), activity));
        ActivityHelper.transitionSlideUp(activity);
        finish();
    }

    /**
     * Shows the server's message: on the e-mail field for an invalid address (1010), else in a
     * dialog.
     */
    private void onEmailFailed(final String errorMessage, final int errorCode) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        // When the server gives no message, a generic toast is shown whatever the code is.
        if (errorMessage == null) {
            showGenericErrorToast();
        } else if (errorCode == 1010) {
            // Focus moves to the field so the address can be corrected at once.
            mEmailInputLayout.setError(errorMessage);
            mEmailInput.requestFocus();
        } else {
            getDialogManager().showError(errorMessage);
        }
    }
}

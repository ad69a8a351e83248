/*
 * Lets a signed-in user who already has a password change it by entering the old and the new
 * password. onCreate ends the screen when there is no such user. onCreateView restores both fields
 * from saved state or arguments and wires them to this fragment's text, focus and editor-action
 * handlers. The save button or the keyboard's done action sends the trimmed values to
 * UserAccountManager, showing a waiting dialog and locking orientation. The result comes back as
 * EventBus events on the main thread; these unlock orientation and either mark a field with the
 * returned error message or close the screen.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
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
import com.garsavex.account.ChangePasswordFailedEvent;
import com.garsavex.account.ChangePasswordSuccessfulEvent;
import com.garsavex.account.ResetPasswordSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

public class ChangePasswordFragment extends AbstractFragment implements ViewTextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Each key is used both for saved instance state and for the initial arguments, so
     * parseArguments can read from either bundle.
     */
    private static final String KEY_NEW_PASSWORD = "NEW_PASSWORD", KEY_OLD_PASSWORD = "OLD_PASSWORD";

    private ScrollView mScrollView;
    private TextInputLayout mOldPasswordInputLayout, mNewPasswordInputLayout;
    private EditText mOldPasswordInput, mNewPasswordInput;

    private Button mSaveButton;

    /**
     * Text to put into the two inputs when the view is built; it is read only in onCreateView.
     */
    private String mOldPassword, mNewPassword;

    /**
     * The last delayed scroll that was posted; it is kept so that a later focus change can cancel
     * it before it runs.
     */
    private Runnable mPendingScroll;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_change_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final User signedInUser = UserAccountManager.getInstance().getSignedInUser();

        // A missing user, or a user without a password, gets a generic error toast and the screen
        // is finished at once.
        if (signedInUser == null || !signedInUser.hasPassword()) {
            TwLog.e(getClass(), "User must be signed in and must have a password set. Currently signed in user: " + signedInUser);
            showGenericErrorToast();
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // This has to run before the setText calls further down, because they use the values it
        // loads.
        parseArguments(savedInstanceState);

        mScrollView                 = (ScrollView) findViewById(R.id.change_password_fragment_scroll_view);
        mOldPasswordInputLayout     = (TextInputLayout) findViewById(R.id.change_password_fragment_text_input_layout_old_password);
        mOldPasswordInput           = (EditText) findViewById(R.id.change_password_fragment_input_old_password);
        mNewPasswordInputLayout     = (TextInputLayout) findViewById(R.id.change_password_fragment_text_input_layout_new_password);
        mNewPasswordInput           = (EditText) findViewById(R.id.change_password_fragment_input_new_password);
        // The new-password hint gets the user's password hint appended in parentheses when a user is signed in.
        final User signedInUser = UserAccountManager.getInstance().getSignedInUser();
        mNewPasswordInputLayout.setHint(getString(R.string.common_account_new_password) + ((signedInUser != null) ? " (" + signedInUser.getPasswordHint() + ")" : ""));
        mSaveButton                 = (Button) findViewById(R.id.change_password_fragment_button_save);
        findViewById(R.id.change_password_fragment_button_reset_password).setOnClickListener(this);

        // Both inputs report to this same fragment, and the callbacks tell the fields apart by the
        // EditText they receive.
        new ViewTextWatcherProxy(mOldPasswordInput).setViewTextWatcher(this);
        mOldPasswordInput.setOnFocusChangeListener(this);
        mOldPasswordInput.setOnEditorActionListener(this);

        new ViewTextWatcherProxy(mNewPasswordInput).setViewTextWatcher(this);
        mNewPasswordInput.setOnFocusChangeListener(this);
        mNewPasswordInput.setOnEditorActionListener(this);

        mOldPasswordInput.setText(mOldPassword);
        mNewPasswordInput.setText(mNewPassword);

        mSaveButton.setOnClickListener(this);
        // Called once directly so that the button state matches the restored text from the start.
        updateSaveButtonState();

        // The fragment is registered here and unregistered in onDestroyView, so events only arrive
        // while the input views exist; the handlers write to those views.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {

        // Saved state takes precedence over arguments, so text typed before a recreation wins over
        // the initial values.
        final Bundle args = ((savedInstanceState != null) ? savedInstanceState : getArguments());

        mOldPassword = args.getString(KEY_OLD_PASSWORD, null);
        mNewPassword = args.getString(KEY_NEW_PASSWORD, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Trimmed values are saved, so leading and trailing spaces are lost when the fields are
        // restored.
        outState.putString(KEY_OLD_PASSWORD, mOldPasswordInput.getText().toString().trim());
        outState.putString(KEY_NEW_PASSWORD, mNewPasswordInput.getText().toString().trim());
    }

    @Override
    public void onDestroyView() {

        // Unregistering before the views are nulled keeps any event handler from reaching a
        // released view.
        EventBus.getDefault().unregister(this);

        mScrollView             = null;
        mOldPasswordInputLayout = null;
        mOldPasswordInput       = null;
        mNewPasswordInputLayout = null;
        mNewPasswordInput       = null;
        mSaveButton             = null;

        super.onDestroyView();
    }

    @Override
    public void beforeTextChanged(EditText view, CharSequence s, int start, int count, int after) {
        // No operation
    }

    @Override
    public void onTextChanged(EditText view, CharSequence s, int start, int before, int count) {

        // Only the edited field's error is cleared, by setting empty error text; an error on the
        // other field stays.
        updateSaveButtonState();
        ((view == mOldPasswordInput) ? mOldPasswordInputLayout : mNewPasswordInputLayout).setError("");
    }

    @Override
    public void afterTextChanged(EditText view, Editable s) {
        // No operation
    }

    private void updateSaveButtonState() {
        // The button is enabled only when both trimmed fields are non-empty, so a field holding
        // only spaces counts as empty.
        mSaveButton.setEnabled(!mOldPasswordInput.getText().toString().trim().isEmpty() && !mNewPasswordInput.getText().toString().trim().isEmpty());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_fragment_button_reset_password: {
                // Opens the reset screen with the signed-in user's email; when a
                // ResetPasswordSuccessfulEvent arrives, this fragment finishes.
                startActivity(ResetPasswordActivity.newIntent(UserAccountManager.getInstance().getSignedInUser().getEmail(), getActivity()));
                break;
            }
            case R.id.change_password_fragment_button_save: {
                changePasswordAsync(mOldPasswordInput.getText().toString().trim(), mNewPasswordInput.getText().toString().trim());
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus starts a scroll; losing focus is ignored.
        if ((v instanceof EditText) && (hasFocus == true)) {
            smoothScrollToInput((EditText) v);
        }
    }

    private void smoothScrollToInput(final EditText input) {

        if (!isViewDestroyed()) {

            // Removing the earlier callback means only the most recently focused field is scrolled
            // to.
            mScrollView.removeCallbacks(mPendingScroll);
            mPendingScroll = new Runnable() {
                @Override
                public void run() {

                    // The check is repeated because the view can be destroyed during the
                    // one-second delay.
                    if (!isViewDestroyed()) {
                        // Scrolls to the top of the TextInputLayout around the focused field, not
                        // to the EditText inside it.
                        mScrollView.smoothScrollTo(0, findViewById(input == mOldPasswordInput ? R.id.change_password_fragment_text_input_layout_old_password : R.id.change_password_fragment_text_input_layout_new_password).getTop());
                    }
                }
            };
            mScrollView.postDelayed(mPendingScroll, 1000);
        }
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mOldPasswordInput.clearFocus();
        mNewPasswordInput.clearFocus();
        // Focus moves to the main container so that neither input keeps it.
        findViewById(R.id.change_password_fragment_main_container).requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {

            hideKeyboardAndClearFocus();

            // This is the same test that enables the save button; a done action with an empty
            // field only hides the keyboard.
            if (!mOldPasswordInput.getText().toString().trim().isEmpty() && !mNewPasswordInput.getText().toString().trim().isEmpty()) {
                changePasswordAsync(mOldPasswordInput.getText().toString().trim(), mNewPasswordInput.getText().toString().trim());
            }
        }

        // Returning false leaves the usual handling of the editor action to the system.
        return false;
    }

    // Network stuff /////////////////////////////////////////////////////////

    private void changePasswordAsync(final String oldPassword, final String newPassword) {
        // Orientation stays locked until a result event arrives: on failure it is unlocked at
        // once, on success when the info dialog is dismissed.
        ActivityHelper.lockOrientation(getActivity());

        showWaitingDialog();
        UserAccountManager.getInstance().changePasswordAsync(oldPassword, newPassword, getLanguage());
    }

    public void onEventMainThread(ChangePasswordFailedEvent event) {
        dismissWaitingDialog();

        ActivityHelper.unlockOrientation(getActivity());

        // Code 1004 puts the message on the new-password field and 1013 on the old-password field,
        // then opens the keyboard for that field; any other code shows only the generic toast.
        switch (event.getErrorCode()) {
            case 1004: {
                mNewPasswordInputLayout.setError(event.getErrorMessage());
                showSoftTouchKeyboard(mNewPasswordInput);
                break;
            }
            case 1013: {
                mOldPasswordInputLayout.setError(event.getErrorMessage());
                showSoftTouchKeyboard(mOldPasswordInput);
                break;
            }
            default: {
                showGenericErrorToast();
                break;
            }
        }
    }

    public void onEventMainThread(ChangePasswordSuccessfulEvent event) {
        dismissWaitingDialog();

        // The screen finishes only after the success dialog is dismissed, and orientation is
        // unlocked at that same point.
        getDialogManager().showInfo(getString(R.string.change_password_fragment_success_message)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.unlockOrientation(getActivity());
                finish();
            }
        });
    }

    /**
     * A finished password reset also closes this screen.
     */
    public void onEventMainThread(ResetPasswordSuccessfulEvent event) {
        finish();
    }
}

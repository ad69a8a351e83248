/*
 * Shows the signed-in user's name and e-mail address, saves a changed name from the keyboard's
 * done action, opens the e-mail and password screens, and signs out. Requests go to
 * UserAccountManager asynchronously, and their outcome comes back as events on the default
 * EventBus. The onEventMainThread handlers receive these events on the main thread, dismiss the
 * waiting dialog, and then finish the screen or show an error. Registering in onCreateView is
 * paired with unregistering in onDestroyView, so results arrive only while the view exists.
 */
package com.garsavex.activities.account;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UpdateUserDataFailedEvent;
import com.garsavex.account.UpdateUserDataSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserData;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.network.api.UpdateUserDataRequest;

import de.greenrobot.event.EventBus;

/**
 * Lets the signed in user change the name, the e-mail address or the password, and sign out.
 */
public class EditAccountFragment extends AbstractFragment implements TextView.OnEditorActionListener {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.account_edit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        findViewById(R.id.account_edit_button_change_email).setOnClickListener(this);
        findViewById(R.id.account_edit_button_change_password).setOnClickListener(this);
        findViewById(R.id.account_edit_button_sign_out).setOnClickListener(this);
        ((TextView) findViewById(R.id.account_edit_user_name)).setOnEditorActionListener(this);

        // A sign-out or name update started from this view reports back only while this
        // registration lasts; it ends in onDestroyView.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user is read again on each resume, so values changed on the e-mail or password
        // screens show when the user returns; with no signed-in user the screen closes.
        final User user = UserAccountManager.getInstance().getSignedInUser();
        if (user == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.account_edit_user_name)).setText(user.getUsername());
        ((TextView) findViewById(R.id.account_edit_email)).setText(user.getEmail());
        // Changing the password needs the old one
        findViewById(R.id.account_edit_button_change_password).setVisibility(user.hasPassword() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_edit_button_change_email:
                startActivity(ChangeEmailActivity.newIntent(getActivity()));
                break;
            case R.id.account_edit_button_change_password:
                startActivity(ChangePasswordActivity.newIntent(getActivity()));
                break;
            case R.id.account_edit_button_sign_out:
                // Keeps the screen from rotating while the waiting dialog is up; both sign-out
                // events unlock it again.
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                UserAccountManager.getInstance().signOutAsync();
                break;
            default:
                break;
        }
    }

    /**
     * The keyboard's done action saves a changed name.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        final User user = UserAccountManager.getInstance().getSignedInUser();
        final String username = view.getText().toString().trim();
        // Example: typing "  Ann " while the user is already named "Ann" trims to "Ann", matches,
        // and returns false. An empty name, a missing user or any action other than done also
        // return false, leaving the key to the editor's default handling.
        if (actionId != EditorInfo.IME_ACTION_DONE || user == null || username.isEmpty() || username.equals(user.getUsername())) {
            return false;
        }
        hideSoftTouchKeyboard(view);
        showWaitingDialog();
        // The request carries the new name to the server, and alongside it goes a copy of the
        // current user's data with only the name replaced; the third argument is null.
        final UpdateUserDataRequest request = new UpdateUserDataRequest(getApplicationContext(), getLanguage());
        request.setUsername(username);
        UserAccountManager.getInstance().updateUserDataAsync(new UserData.Builder(user.getUserData()).setUsername(username).build(), request, null);
        return true;
    }

    /**
     * The field already shows the new name, so success only dismisses the dialog.
     */
    public void onEventMainThread(UpdateUserDataSuccessfulEvent event) {
        dismissWaitingDialog();
    }

    public void onEventMainThread(UpdateUserDataFailedEvent event) {
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    /**
     * Logs the sign-out with the event's interactive flag and identity provider, then closes the
     * screen, as there is no signed-in user left to edit.
     */
    public void onEventMainThread(SignOutSuccessfulEvent event) {
        AnalyticsManager.getInstance().logSignedOut(event.isInteractive(), event.getIdentityProvider());
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        finish();
    }

    /**
     * Unlocks orientation as the success handler does, but keeps the user on this screen with an
     * error.
     */
    public void onEventMainThread(SignOutFailedEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        showGenericErrorToast();
    }
}

package com.garsavex.activities.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;

import de.greenrobot.event.EventBus;

/**
 * Lets the signed in user change the e-mail address or the password, and sign out.
 */
public class EditAccountFragment extends AbstractFragment {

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

        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();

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
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                UserAccountManager.getInstance().signOutAsync();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(SignOutSuccessfulEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        finish();
    }

    public void onEventMainThread(SignOutFailedEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        showGenericErrorToast();
    }
}

package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Resets the password: first the server sends a link to the user's e-mail address; the link
 * (garsavex://reset_password?code=...) opens this activity again, where the new password is set.
 */
public class ResetPasswordActivity extends SingleFragmentActivity {

    public static Intent newIntent(final Activity activity) {
        return newIntent(null, activity);
    }

    /**
     * @param email fills in the e-mail field, may be null
     */
    public static Intent newIntent(final String email, final Activity activity) {
        final Intent intent = new Intent(activity, ResetPasswordActivity.class);
        intent.putExtra(SendEmailFragment.KEY_ACTION, CheckEmailActivity.Action.RESET_PASSWORD);
        intent.putExtra(SendEmailFragment.KEY_EMAIL, email);
        return intent;
    }

    /**
     * @return the password form when opened by the link, else the e-mail form
     */
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return getIntent().getData() != null ? CompleteResetPasswordFragment.class : SendEmailFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_reset_password_activity_title);
    }
}

package com.garsavex.activities.account;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Starts creating a Garsavex account: the server sends a link to the user's e-mail address, which
 * leads to the {@link CompleteSignupActivity}.
 */
public class SignUpActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SendEmailFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started by class, without extras
        getIntent().putExtra(SendEmailFragment.KEY_ACTION, CheckEmailActivity.Action.SIGNUP);
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_sign_up_activity_title);
    }
}

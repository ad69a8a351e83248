package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Hosts the {@link SignInFragment}.
 */
public class SignInActivity extends SingleFragmentActivity {

    public static Intent newIntent(final Activity activity) {
        return newIntent(null, activity);
    }

    /**
     * @param email fills in the e-mail field, may be null
     */
    public static Intent newIntent(final String email, final Activity activity) {
        final Intent intent = new Intent(activity, SignInActivity.class);
        // Always put, so that the fragment gets arguments
        intent.putExtra(SignInFragment.KEY_USER_EMAIL, email);
        return intent;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SignInFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.signed_out_account_fragment_action_sign_in);
    }
}

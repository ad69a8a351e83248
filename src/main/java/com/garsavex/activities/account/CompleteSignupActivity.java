package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Hosts the {@link CompleteSignupFragment}; also opened by the link of the sign-up e-mail
 * (...?code=...).
 */
public class CompleteSignupActivity extends SingleFragmentActivity {

    /**
     * @param identityProvider the social identity the server does not know yet
     * @param code             the code the server issued for the sign-up
     */
    public static Intent newIntent(final IdentityProvider identityProvider, final String code, final Activity activity) {
        final Intent intent = new Intent(activity, CompleteSignupActivity.class);
        intent.putExtra(CompleteSignupFragment.KEY_IDENTITY_PROVIDER, identityProvider);
        intent.putExtra(CompleteSignupFragment.KEY_CODE, code);
        return intent;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return CompleteSignupFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_sign_up_activity_title);
    }
}

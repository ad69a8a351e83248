/*
 * Hosts the change-password fragment under a fixed title and builds the intent that opens it. The
 * intent always carries an empty extras bundle.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Hosts the {@link ChangePasswordFragment}.
 */
public class ChangePasswordActivity extends SingleFragmentActivity {

    public static Intent newIntent(final Context context) {
        // The fragment reads its arguments, so the extras must not be null
        return new Intent(context, ChangePasswordActivity.class).putExtras(new Bundle());
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return ChangePasswordFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is a fixed account string, not an intent extra, so every caller gets the same
        // heading.
        setTitle(R.string.common_account_new_password);
    }
}

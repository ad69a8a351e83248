/*
 * Opens the account editing screen: newIntent builds the explicit intent that callers start, and
 * the single-fragment host shows the fragment returned by getFragmentClass, with the title set
 * after the base onCreate runs.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Hosts the {@link EditAccountFragment}.
 */
public class EditAccountActivity extends SingleFragmentActivity {

    public static Intent newIntent(final Activity activity) {
        return new Intent(activity, EditAccountActivity.class);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return EditAccountFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_edit_activity_title);
    }
}

package com.garsavex.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;

/**
 * The account screen: the profile of the signed in user, or the introduction to signing in.
 * It switches between the two when the user signs in or out.
 */
public class AccountActivity extends SingleFragmentActivity {

    public static Intent newIntent(final Context context) {
        return newIntent(context, null, null);
    }

    /**
     * @param slideOrder the numbers of the introduction slides to show, in order; null for all
     */
    public static Intent newIntent(final Context context, final int[] slideOrder) {
        return newIntent(context, slideOrder, null);
    }

    /**
     * @param firstSlideMessage replaces the message of the first introduction slide, may be null
     */
    public static Intent newIntent(final Context context, final int[] slideOrder, final String firstSlideMessage) {
        final Intent intent = new Intent(context, AccountActivity.class);
        // Returning from the sign-in screens brings the existing account screen back
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(SignedOutAccountFragment.KEY_ACCOUNT_INTRO_PAGE_ORDER, slideOrder);
        intent.putExtra(SignedOutAccountFragment.KEY_FIRST_SLIDE_MESSAGE_OVERRIDE, firstSlideMessage);
        return intent;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return UserAccountManager.getInstance().getSignedInUser() != null
                ? SignedInAccountFragment.class
                : SignedOutAccountFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments read their arguments, which are the intent's extras
        if (getIntent().getExtras() == null) {
            getIntent().putExtras(new Bundle());
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_activity_title);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showFragmentOfSignInState();
    }

    /**
     * Replaces the shown fragment when the user signed in or out meanwhile. The replacement runs at
     * once, before the fragments are resumed, so the fragment of the former state never resumes.
     */
    private void showFragmentOfSignInState() {
        final Class<? extends AbstractFragment> fragmentClass = getFragmentClass();
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.SingleFragmentActivity_FragmentContainer);
        if (current == null || current.getClass() == fragmentClass) {
            return;
        }

        try {
            final Fragment fragment = fragmentClass.newInstance();
            final Bundle arguments = getIntent().getExtras();
            fragment.setArguments(arguments != null ? arguments : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.SingleFragmentActivity_FragmentContainer, fragment, fragmentClass.getSimpleName())
                    .commitNow();
        } catch (InstantiationException | IllegalAccessException e) {
            TwLog.e(getClass(), "Failed to instantiate fragment " + fragmentClass.getSimpleName(), e);
        }
    }
}

/*
 * Hosts CheckEmailFragment in a plain fragment container and passes along the intent extras built
 * by newIntent as the fragment's arguments. Leaving by back or by the home button plays a
 * slide-down transition.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;

public class CheckEmailActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_fragment_container_layout);

        final FragmentManager fm = getSupportFragmentManager();
        final String fragmentTag = CheckEmailFragment.class.getSimpleName();
        // The fragment is looked up by tag, so one that was restored after a recreation is reused
        // instead of being added a second time.
        Fragment fragment = fm.findFragmentByTag(fragmentTag);

        if (fragment == null) {
            try {
                // If reflection fails here, the error is only logged and the container stays
                // empty.
                fragment = CheckEmailFragment.class.newInstance();
                fragment.setArguments(getIntent().getExtras());
                fm.beginTransaction().add(R.id.FragmentActivity_FragmentContainer, fragment, fragmentTag).commit();
                // Runs the add right away instead of waiting for the next pass.
                fm.executePendingTransactions();
            } catch (InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home item finishes the activity, but true is returned for every item, so all of
        // them count as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ActivityHelper.transitionSlideDown(CheckEmailActivity.this);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.transitionSlideDown(CheckEmailActivity.this);
    }

    /*
     * Creates an intent that will open this activity.
     */
    public static Intent newIntent(final Action action, final String email, final Activity activity) {

        final Intent intent = new Intent(activity, CheckEmailActivity.class);
        // The enum value is stored as a Serializable extra, and the fragment reads it back with
        // getSerializable.
        intent.putExtra(CheckEmailFragment.KEY_ACTION, action);
        intent.putExtra(CheckEmailFragment.KEY_EMAIL, email);

        return intent;
    }

    /**
     * Selects which message the fragment shows.
     */
    public enum Action {
        SIGNUP, RESET_PASSWORD, VOUCHER, CHANGE_EMAIL
    }
}

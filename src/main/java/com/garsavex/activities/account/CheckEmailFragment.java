/*
 * Asks the user to follow an emailed link, with a message chosen by the requested action that has
 * the email address filled in and is rendered as HTML. When the device can resolve an email client
 * chooser, a button opens it. The fragment listens on EventBus and finishes the activity on a
 * verification result of either kind, or on a successful sign-in.
 */
package com.garsavex.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;

import de.greenrobot.event.EventBus;

/*
 * Fragment that asks the user to check the email client and click on an activation link.
 */
public class CheckEmailFragment extends AbstractFragment {

    /**
     * These keys are package-private so that CheckEmailActivity.newIntent can write the extras
     * this fragment reads.
     */
    static final String KEY_ACTION = "ACTION", KEY_EMAIL = "USER_EMAIL";

    private CheckEmailActivity.Action mAction;
    private String mEmail;
    private Intent mEmailChooserIntent;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_check_email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parseArguments(savedInstanceState);

        final Toolbar appBar = (Toolbar) findViewById(R.id.check_email_fragment_fake_app_bar);
        final AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        // The layout's toolbar becomes the activity's action bar and shows a close icon as its
        // home indicator; CheckEmailActivity handles the home press.
        activity.setSupportActionBar(appBar);

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }
        activity.setTitle(R.string.check_email_activity_title);

        ((TextView) findViewById(R.id.check_email_fragment_description)).setText(getMessage(mEmail, mAction));

        EventBus.getDefault().register(this);

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {

        final Bundle args = ((savedInstanceState != null) ? savedInstanceState : getArguments());
        mAction = (CheckEmailActivity.Action) getArguments().getSerializable(KEY_ACTION);
        mEmail = getArguments().getString(KEY_EMAIL);

        // Both values are required: a missing action or a blank email throws, so the view is never
        // created.
        if (mAction == null) {
            throw new IllegalArgumentException("Action must not be null!");
        }

        if ((mEmail == null) || (mEmail.trim().isEmpty())) {
            throw new IllegalArgumentException("E-mail must not be empty or null! Got: " + mEmail);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The chooser is resolved again on every start, so the button follows whichever email
        // clients are installed at that moment.
        mEmailChooserIntent = ActivityHelper.newEmailClientChooserIntent(getActivity());

        final View button = findViewById(R.id.check_email_fragment_check_email_button), buttonShadow = findViewById(R.id.check_email_fragment_check_email_button_shadow);

        // Check if an e-mail client was found on the device
        if (mEmailChooserIntent == null) {
            // Without a client the button stays on screen, but its shadow is hidden and it ignores
            // clicks.
            buttonShadow.setVisibility(View.GONE);
            button.setOnClickListener(null);
            button.setClickable(false);
        } else {
            buttonShadow.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
            button.setClickable(true);
        }
    }

    @Override
    public void onDestroyView() {

        EventBus.getDefault().unregister(this);
        mEmailChooserIntent = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_email_fragment_check_email_button: {
                // This is reached only when the chooser was found, because the click listener is
                // set only in that case.
                startActivity(mEmailChooserIntent);
                break;
            }
            default: {
                break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Spanned getMessage(final String email, final CheckEmailActivity.Action action) {

        int resId;

        switch (action) {
            case RESET_PASSWORD: {
                resId = R.string.check_email_fragment_description_reset_password;
                break;
            }
            case SIGNUP: {
                resId = R.string.check_email_fragment_description_signup;
                break;
            }
            case VOUCHER: {
                resId = R.string.check_email_fragment_description_voucher;
                break;
            }
            case CHANGE_EMAIL: {
                resId = R.string.check_email_fragment_description_email_change;
                break;
            }
            default: {
                // Any action not listed above gets the empty string resource.
                resId = R.string.empty;
                break;
            }
        }
        return Html.fromHtml(getString(resId, email));
    }

    /**
     * A verification result finishes the screen whether it succeeded or failed.
     */
    public void onEventMainThread(VerifyCodeFailedEvent event) {
        finish();
    }

    public void onEventMainThread(VerifyCodeSuccessfulEvent event) {
        finish();
    }


    /**
     * A successful sign-in also closes the screen.
     */
    public void onEventMainThread(SignInSuccessfulEvent event) {
        finish();
    }
}

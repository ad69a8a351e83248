package com.garsavex.activities.account;

import android.content.Context;
import android.content.Intent;

import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the {@link SilentSignInFailedFragment}, which tells the user that the session could not
 * be extended. Started from the application context.
 */
public class SilentSignInFailedActivity extends SingleFragmentActivity {

    /**
     * @param apiResponseCode the API error code of the failed sign-in (1005: account pending)
     */
    public static Intent newIntent(final int apiResponseCode, final Context context) {
        final Intent intent = new Intent(context, SilentSignInFailedActivity.class);
        intent.putExtra(SilentSignInFailedFragment.KEY_API_RESPONSE_CODE, apiResponseCode);
        return intent;
    }

    /**
     * For the API error code 1009 (device limit reached).
     */
    public static Intent newIntent(final int apiResponseCode, final long userId, final String code,
                                   final IdentityProvider identityProvider, final String email,
                                   final List<UserDevice> devices, final int activeDeviceLimit,
                                   final Context context) {
        final Intent intent = newIntent(apiResponseCode, context);
        intent.putExtra(SilentSignInFailedFragment.KEY_USER_ID, userId);
        intent.putExtra(SilentSignInFailedFragment.KEY_VERIFICATION_CODE, code);
        intent.putExtra(SilentSignInFailedFragment.KEY_USER_IDENTITY_PROVIDER, identityProvider);
        intent.putExtra(SilentSignInFailedFragment.KEY_USER_EMAIL, email);
        intent.putExtra(SilentSignInFailedFragment.KEY_DEVICES, devices != null ? new ArrayList<>(devices) : null);
        intent.putExtra(SilentSignInFailedFragment.KEY_ACTIVE_DEVICE_LIMIT, activeDeviceLimit);
        return intent;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SilentSignInFailedFragment.class;
    }
}

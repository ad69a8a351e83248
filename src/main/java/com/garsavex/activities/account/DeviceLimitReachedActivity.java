package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the {@link DeviceLimitReachedFragment}.
 */
public class DeviceLimitReachedActivity extends SingleFragmentActivity {

    /**
     * @param userId            the user whose sign-in failed
     * @param code              the code of the failed sign-in, which allows deactivating a device
     * @param identityProvider  the identity to sign in with again
     * @param email             the e-mail address to sign in with again, may be null
     * @param devices           the user's devices
     * @param activeDeviceLimit the number of devices the account may be active on
     */
    public static Intent newIntent(final long userId, final String code, final IdentityProvider identityProvider,
                                   final String email, final List<UserDevice> devices, final int activeDeviceLimit,
                                   final Activity activity) {
        final Intent intent = new Intent(activity, DeviceLimitReachedActivity.class);
        intent.putExtra(DeviceLimitReachedFragment.KEY_USER_ID, userId);
        intent.putExtra(DeviceLimitReachedFragment.KEY_VERIFICATION_CODE, code);
        intent.putExtra(DeviceLimitReachedFragment.KEY_USER_IDENTITY_PROVIDER, identityProvider);
        intent.putExtra(DeviceLimitReachedFragment.KEY_USER_EMAIL, email);
        intent.putExtra(DeviceLimitReachedFragment.KEY_DEVICES, devices != null ? new ArrayList<>(devices) : null);
        intent.putExtra(DeviceLimitReachedFragment.KEY_ACTIVE_DEVICE_LIMIT, activeDeviceLimit);
        return intent;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return DeviceLimitReachedFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_device_limit_reached_activity_title);
    }
}

/*
 * Lists the account's active devices for a sign-in that hit the device limit. Tapping a device
 * asks for confirmation, then deactivates it with the user id and code of the failed sign-in. On
 * success the sign-in is repeated with the stored identity and e-mail. The waiting dialog and the
 * orientation lock last from the confirmation to the final sign-in result. A successful sign-in
 * opens the account screen, and any failure shows an error while the screen stays open.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.DeactivateDeviceFailedEvent;
import com.garsavex.account.DeactivateDeviceSuccessfulEvent;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SignInFailedEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Shown when a sign-in failed because the account is active on as many devices as it may be. The
 * user deactivates one of them, then the sign-in is repeated.
 */
public class DeviceLimitReachedFragment extends AbstractFragment {

    static final String KEY_USER_ID = "USER_ID";
    static final String KEY_VERIFICATION_CODE = "VERIFICATION_CODE";
    static final String KEY_USER_IDENTITY_PROVIDER = "USER_IDENTITY_PROVIDER";
    static final String KEY_USER_EMAIL = "USER_EMAIL";
    static final String KEY_ACTIVE_DEVICE_LIMIT = "ACTIVE_DEVICE_LIMIT";
    static final String KEY_DEVICES = "USER_DEVICES";

    /**
     * The four fields below keep the argument values needed to deactivate a device and to repeat
     * the sign-in.
     */
    private long mUserId;
    private String mCode;
    private IdentityProvider mIdentityProvider;
    private String mEmail;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.account_device_limit_reached;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final Bundle args = getArguments();
        // The arguments are the extras that DeviceLimitReachedActivity.newIntent puts in, under
        // these keys.
        mUserId = args.getLong(KEY_USER_ID);
        mCode = args.getString(KEY_VERIFICATION_CODE);
        mIdentityProvider = (IdentityProvider) args.getSerializable(KEY_USER_IDENTITY_PROVIDER);
        mEmail = args.getString(KEY_USER_EMAIL);

        ((TextView) findViewById(R.id.account_device_limit_reached_description)).setText(getString(
                R.string.account_device_limit_reached_description, args.getInt(KEY_ACTIVE_DEVICE_LIMIT)));

        // newIntent stores an ArrayList copy of the devices, which is the type this cast expects.
        // A null list leaves the container empty.
        final ArrayList<UserDevice> devices = (ArrayList<UserDevice>) args.getSerializable(KEY_DEVICES);
        final LinearLayout deviceListContainer = (LinearLayout) findViewById(R.id.account_device_limit_reached_device_list_container);
        if (devices != null) {
            for (UserDevice device : devices) {
                // Only the devices that count against the limit can be deactivated
                if (device.isActive()) {
                    // Each row carries its device as the view tag, which onClick reads back.
                    deviceListContainer.addView(newDeviceView(device, deviceListContainer));
                }
            }
        }

        EventBus.getDefault().register(this);

        return mContentView;
    }

    private View newDeviceView(final UserDevice device, final ViewGroup parent) {
        final UserDeviceListItemModel model = UserAccountDecorationHelper.newUserDeviceListItemModel(device, getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.user_device_list_item, parent, false);
        ((ImageView) view.findViewById(R.id.user_device_list_item_icon)).setImageResource(model.getIconResId());
        ((TextView) view.findViewById(R.id.user_device_list_item_title)).setText(model.getTitle());
        // An empty subtitle hides its line, so the title is not followed by a blank row.
        if (TextUtils.isEmpty(model.getSubtitle())) {
            view.findViewById(R.id.user_device_list_item_subtitle).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.user_device_list_item_subtitle)).setText(model.getSubtitle());
        }
        view.setTag(device);
        // Rows share the fragment's onClick, which tells them apart by tag.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Views without a UserDevice tag are ignored.
        final UserDevice device = (UserDevice) view.getTag();
        // Offline, no confirmation is shown; the network error text is passed to the base class
        // check.
        if (device != null && isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            showDeactivationConfirmation(device);
        }
    }

    private void showDeactivationConfirmation(final UserDevice device) {
        // Locked before the prompt. The positive answer keeps the lock through the request, and
        // any other answer releases it.
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager().showPromptUser(
                getString(R.string.common_are_you_sure),
                getString(R.string.device_limit_reached_fragment_deactivate_confirmation_message, device.getModel()),
                null,
                getString(R.string.dialog_yes),
                getString(R.string.dialog_cancel),
                null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showWaitingDialog();
                            // The waiting dialog stays up through the repeated sign-in, until a
                            // sign-in result or a deactivation failure dismisses it.
                            UserAccountManager.getInstance().deactivateDeviceAsync(mUserId, mCode, device, getLanguage());
                        } else {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    }
                });
    }

    /**
     * A device is free now: the sign-in is repeated.
     */
    public void onEventMainThread(DeactivateDeviceSuccessfulEvent event) {
        // Repeats the sign-in with the identity and e-mail of the failed one. Its result arrives
        // as SignInSuccessfulEvent or SignInFailedEvent.
        UserAccountManager.getInstance().signInAsync(mIdentityProvider,
                mEmail,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                true,
                getLanguage());
    }

    public void onEventMainThread(DeactivateDeviceFailedEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        // The device list stays shown, so the user can pick a device again.
        showGenericErrorToast();
    }

    public void onEventMainThread(SignInSuccessfulEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        // The account screen is opened and this screen closes, so going back does not return to
        // the device list.
        startActivity(AccountActivity.newIntent(getActivity()));
        finish();
    }

    public void onEventMainThread(SignInFailedEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        // An empty message gives a generic toast, and a server message gives an error dialog. The
        // device list stays open for another try.
        if (TextUtils.isEmpty(event.getErrorMessage())) {
            showGenericErrorToast();
        } else {
            getDialogManager().showError(event.getErrorMessage());
        }
    }
}

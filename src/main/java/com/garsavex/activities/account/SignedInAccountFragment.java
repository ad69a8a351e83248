/*
 * Shows the signed-in user's profile (name, email and picture) and a list of that account's active
 * devices, and lets the user deactivate any device other than the current one. The view is built
 * from the locally cached user in onCreateView. onResume then asks the account manager for a
 * refresh, and results arrive as EventBus events: a user-data success prompts a device-list
 * refresh, whose success rebuilds the list. A deactivation locks the screen orientation and shows
 * a waiting dialog until its success or failure event arrives; success then restarts the refresh
 * chain. A title bar fades in and gains elevation once the scroll position passes the bottom of
 * the cover image, and whether it is showing survives state saves.
 */
package com.garsavex.activities.account;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.DeactivateDeviceFailedEvent;
import com.garsavex.account.DeactivateDeviceSuccessfulEvent;
import com.garsavex.account.RefreshDeviceListFailedEvent;
import com.garsavex.account.RefreshDeviceListSuccessfulEvent;
import com.garsavex.account.RefreshUserDataFailedEvent;
import com.garsavex.account.RefreshUserDataSuccessfulEvent;
import com.garsavex.account.UpdateUserDataSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.guide.SyncUpFailedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.UserDeviceSyncDatePropertyExtractor;
import com.garsavex.view.ViewTreeScrollDetector;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Profile page shown when the user has signed in to an account.
 * 显示用户已登录时的个人资料页面.
 */
public class SignedInAccountFragment extends AbstractFragment
        implements ViewTreeScrollDetector.ViewTreeScrollListener {

    /**
     * Property name the ObjectAnimator drives by reflection, so it resolves to the view's
     * setAlpha.
     */
    private static final String PROPERTY_NAME_ALPHA = "alpha";
    /**
     * Bundle key under which onSaveInstanceState stores whether the scroll-dependent title is
     * showing.
     */
    private static final String SCROLL_DEPENDENT_TITLE_VISIBLE = "SCROLL_DEPENDENT_TITLE_VISIBLE";
    private ViewTreeScrollDetector mScrollDetector;

    private ScrollView mScrollView;
    private ImageView mProfileImage;
    private TextView mUsername;
    private TextView mEmail;
    private TextView mDeviceListDescription;
    private LinearLayout mDeviceListContainer;
    private ProgressBar mDeviceListProgress;
    private TextView mDeviceListErrorMessage;
    private ImageView mCoverImage;

    private View mScrollDependentTitleContainer;
    /**
     * Whether the title is currently shown; updateScrollDependentTitleViewVisibility compares it
     * against the wanted state so the animation runs only on a change.
     */
    private boolean mIsScrollDependentTitleVisible;
    /**
     * Scroll offset in pixels at which the title appears. It is set once layout has measured the
     * views.
     */
    private int mScrollDependentTitleScrollTriggerHeight;
    private int mScrollDependentTitleElevation;
    private ObjectAnimator mScrollDependentTitleToOpaqueAnimator;

    /**
     * The filtered, ordered list last drawn by showDeviceList. It is only assigned when that list
     * is non-empty, and onErrorRefreshingData reads it to choose between the stale-information and
     * general error texts.
     */
    private List<UserDevice> mDevices;
    private Comparator<UserDevice> mDeviceLastSyncedDescendingComparator;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_account_signed_in;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because onCreateView calls showDeviceList, which sorts with this comparator.
        mDeviceLastSyncedDescendingComparator = ComparatorFactory.newDateComparator(
                new UserDeviceSyncDatePropertyExtractor(),
                false);
        // Without this, Android does not call onCreateOptionsMenu for the fragment, and the edit
        // action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the flag before the posted layout callback reads it; on a first start there is
        // no bundle and the title begins hidden.
        mIsScrollDependentTitleVisible = (savedInstanceState != null) &&
                savedInstanceState.getBoolean(SCROLL_DEPENDENT_TITLE_VISIBLE, false);
        mScrollView = (ScrollView)findViewById(R.id.signed_in_account_fragment_scroll_view);
        mProfileImage = (ImageView)findViewById(R.id.signed_in_account_fragment_profile_image);
        mUsername = (TextView)findViewById(R.id.signed_in_account_fragment_user_name);
        mEmail = (TextView)findViewById(R.id.signed_in_account_fragment_email);
        mDeviceListContainer = (LinearLayout)findViewById(
                R.id.signed_in_account_fragment_device_list_container);
        mDeviceListDescription = (TextView)findViewById(
                R.id.signed_in_account_fragment_device_list_description);
        mDeviceListProgress = (ProgressBar)findViewById(
                R.id.signed_in_account_fragment_device_list_progress);
        mDeviceListErrorMessage = (TextView)findViewById(
                R.id.signed_in_account_fragment_device_list_error_message);
        mCoverImage = (ImageView)findViewById(
                R.id.signed_in_account_fragment_cover_image);
        mScrollDependentTitleContainer = findViewById(
                R.id.signed_in_account_fragment_scroll_dependent_title_container);
        // Layouts without the title container skip all scroll tracking;
        // updateScrollDependentTitleViewVisibility also guards against the null container.
        if (mScrollDependentTitleContainer != null) {
            prepareScrollDependentViews();
        }

        findViewById(R.id.signed_in_account_fragment_account_info_container).
                setOnClickListener(this);
        // The first render uses whatever user data the manager already holds, so the page fills in
        // before any network refresh.
        UserAccountManager accountManager = UserAccountManager.getInstance();
        User user = accountManager.getSignedInUser();
        List<UserDevice> devices = user.getImmutableDeviceList();
        showUserInformation(user);
        showDeviceList(devices, user.getActiveDeviceLimit());
        // Registered with the view and unregistered in onDestroyView, because the event handlers
        // write to views that onDestroyView sets to null.
        EventBus.getDefault().register(this);
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UserAccountManager accountManager = UserAccountManager.getInstance();
        User user = accountManager.getSignedInUser();
        List<UserDevice> devices = user.getImmutableDeviceList();
        boolean hasDevices = !devices.isEmpty();
        // Null is passed here instead of a message string, unlike the click handlers, which pass
        // the network error text.
        if (isInternetConnectionAvailable(null)) {
            // With cached devices already listed, the spinner stays hidden and the old rows remain
            // while the refresh runs; it only shows when there is nothing to display yet.
            showDeviceListProgress(!hasDevices);
            accountManager.refreshUserDataAsync(getLanguage());
        } else {
            showDeviceListErrorMessage(
                    getString(hasDevices ?
                            R.string.common_warning_stale_information :
                            R.string.common_network_error));
        }
    }

    private void prepareScrollDependentViews() {
        // Posted so it runs after layout; before that the measured heights are zero and the
        // trigger height would be wrong.
        mScrollDependentTitleContainer.post(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed between posting and running, so the fields are
                // rechecked.
                if (!isViewDestroyed() &&
                        (mCoverImage != null) &&
                        (mScrollDependentTitleContainer != null)) {
                    // Example: a 600px cover under a 150px title container gives a trigger of 450,
                    // so the title appears once the scroll view has scrolled 450px or more.
                    mScrollDependentTitleScrollTriggerHeight = mCoverImage.getMeasuredHeight() -
                            mScrollDependentTitleContainer.getMeasuredHeight();
                    mScrollDependentTitleElevation = getResources().getDimensionPixelSize(
                            R.dimen.elevation_navigation_layer);
                    mScrollDependentTitleToOpaqueAnimator = ObjectAnimator.ofObject(
                            mScrollDependentTitleContainer,
                            PROPERTY_NAME_ALPHA,
                            new FloatEvaluator(),
                            0,
                            1).
                            setDuration(300);
                    // A restored visible state is applied to the fresh view so it matches the flag.
                    if (mIsScrollDependentTitleVisible) {
                        ViewCompat.setAlpha(mScrollDependentTitleContainer, 1);
                        ViewCompat.setElevation(
                                mScrollDependentTitleContainer,
                                mScrollDependentTitleElevation);
                    }

                    // The detector is created only after the animator exists, because its scroll
                    // callbacks call start or reverse on it.
                    mScrollDetector = new ViewTreeScrollDetector(SignedInAccountFragment.this);
                    mScrollDetector.setTargetView(mScrollView);
                    // Applies the state for the current position, for example after a restore that
                    // comes back already scrolled.
                    updateScrollDependentTitleViewVisibility(mScrollView.getScrollY());
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_signed_in_account_fragment, menu);
    }

    private void showDeviceList(List<UserDevice> immutableDeviceList, int activeDeviceLimit) {
        // When the resource flag hides the device list, the whole section and spinner are hidden
        // and no rows are built.
        if (!getResources().getBoolean(R.bool.account_profile_show_device_list)) {
            findViewById(R.id.signed_in_account_fragment_device_list_animation_container).
                    setVisibility(View.GONE);
            findViewById(R.id.signed_in_account_fragment_device_list_header).
                    setVisibility(View.GONE);
            mDeviceListProgress.setVisibility(View.GONE);
        } else {
            // Old rows are cleared first because this is called again after each successful
            // device-list refresh.
            mDeviceListContainer.removeAllViews();
            if (immutableDeviceList.isEmpty()) {
                mDeviceListContainer.setVisibility(View.GONE);
                mDeviceListDescription.setVisibility(View.GONE);
            } else {
                // A copy is made because the user's list is immutable and the loop below removes
                // entries.
                List<UserDevice> formattedDeviceList = new ArrayList<>(immutableDeviceList);
                ListIterator<UserDevice> iterator = formattedDeviceList.listIterator();
                UserDevice current = null;

                // Inactive devices are dropped and the current device is pulled out to be placed
                // first. Example: A (current), B (inactive), C (synced earlier), D (synced later)
                // leaves [C, D] with current = A, the sort gives [D, C], and the insert below
                // gives [A, D, C].
                while (iterator.hasNext()) {
                    UserDevice device = iterator.next();
                    if (!device.isActive()) {
                        iterator.remove();
                        continue;
                    }
                    if (device.isCurrent()) {
                        iterator.remove();
                        current = device;
                    }
                }

                // First sort by last-synced date (newest-first)
                // 首先以最后同步时间排序（最新的在前）.
                Collections.sort(formattedDeviceList, mDeviceLastSyncedDescendingComparator);
                // Put current at the top (we have verified above that it is active)
                // 当前设备在顶部（我们上面已验证过它是否在活动）.
                // 如果是当前的，加入到第一位.
                if (current != null) {
                    formattedDeviceList.add(0, current);
                }
                mDevices = formattedDeviceList;
                mDeviceListContainer.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(
                        R.bool.account_profile_show_device_limit_description)) {
                    mDeviceListDescription.setText(getString(
                            R.string.signed_in_account_fragment_device_list_description,
                            activeDeviceLimit));
                    mDeviceListDescription.setVisibility(View.VISIBLE);
                } else {
                    mDeviceListDescription.setVisibility(View.GONE);
                }

                //装载设备列表
                for (int i = 0, length = formattedDeviceList.size(); i < length; i++) {
                    UserDevice device = formattedDeviceList.get(i);
                    UserDeviceListItemModel model = UserAccountDecorationHelper.
                            newUserDeviceListItemModel(device, getActivity());
                    View view = getActivity().getLayoutInflater().inflate(
                            R.layout.user_device_list_item,
                            mDeviceListContainer,
                            false);
                    ((ImageView)view.findViewById(R.id.user_device_list_item_icon)).
                            setImageResource(model.getIconResId());
                    ((TextView)view.findViewById(R.id.user_device_list_item_title)).
                            setText(model.getTitle());
                    // The tag carries the device to onClick, which reads it back to decide whether
                    // to offer deactivation.
                    view.setTag(device);
                    view.setOnClickListener(this);
                    if (TextUtils.isEmpty(model.getSubtitle())) {
                        view.findViewById(R.id.user_device_list_item_subtitle).setVisibility(View.GONE);
                    } else {
                        ((TextView)view.findViewById(R.id.user_device_list_item_subtitle)).
                                setText(model.getSubtitle());
                    }
                    mDeviceListContainer.addView(view);
                }
            }
        }
    }

    /**
     * Null hides the message. When the device list is turned off by the resource flag the call
     * does nothing, so the hidden section stays hidden.
     */
    private void showDeviceListErrorMessage(String message) {
        if (getResources().getBoolean(R.bool.account_profile_show_device_list)) {
            if (message != null) {
                mDeviceListErrorMessage.setVisibility(View.VISIBLE);
                mDeviceListErrorMessage.setText(message);
            } else {
                mDeviceListErrorMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when the device list is turned off, leaving the spinner hidden as
     * showDeviceList set it.
     */
    private void showDeviceListProgress(boolean show) {
        if (getResources().getBoolean(R.bool.account_profile_show_device_list)) {
            mDeviceListProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showUserInformation(User user) {
        mUsername.setText(user.getUsername());
        mEmail.setText(user.getEmail());
        UserAccountDecorationHelper.loadUserProfilePicture(user, mProfileImage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_edit:
                // The edit screen opens only when a connection is available; either way the item
                // is reported as handled.
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    startActivity(EditAccountActivity.newIntent(getActivity()));
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onScrollChanged(View targetView, float deltaY, float totalY) {
        // Only the running total scroll matters; deltaY is not used.
        updateScrollDependentTitleViewVisibility(totalY);
    }

    private void updateScrollDependentTitleViewVisibility(float totalScrollY) {
        if (!isViewDestroyed() && (mScrollDependentTitleContainer != null)) {
            // Example with a trigger of 450: a scroll of 460 shows the title, and a further scroll
            // to 470 does nothing because the flag already matches; going back to 400 reverses the
            // fade and resets the elevation to 0.
            boolean shouldShow = (totalScrollY >= mScrollDependentTitleScrollTriggerHeight);
            if (shouldShow != mIsScrollDependentTitleVisible) {
                mIsScrollDependentTitleVisible = !mIsScrollDependentTitleVisible;
                if (shouldShow) {
                    mScrollDependentTitleToOpaqueAnimator.start();
                } else {
                    mScrollDependentTitleToOpaqueAnimator.reverse();
                }
                ViewCompat.setElevation(
                        mScrollDependentTitleContainer,
                        shouldShow ?
                                mScrollDependentTitleElevation :
                                0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SCROLL_DEPENDENT_TITLE_VISIBLE, mIsScrollDependentTitleVisible);
    }

    /**
     * This fragment is the listener both for the account-info container and for every device row
     * built in showDeviceList.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signed_in_account_fragment_account_info_container:
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    startActivity(EditAccountActivity.newIntent(getActivity()));
                }
                break;

            case R.id.user_device_list_item_root_view:
                UserDevice device = (UserDevice)v.getTag();
                // The current device is never offered for deactivation, and a row without a device
                // tag is ignored.
                if (isInternetConnectionAvailable(getString(R.string.common_network_error)) &&
                        (device != null) &&
                        !device.isCurrent()) {
                    showDeactivationConfirmation(device);
                }
                break;

            default:
                // Ignore
        }
    }

    private void showDeactivationConfirmation(final UserDevice device) {
        // Orientation stays locked until the user cancels or until a deactivation success or
        // failure event unlocks it.
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager().showPromptUser(
                getString(R.string.common_are_you_sure),
                getString(R.string.device_limit_reached_fragment_deactivate_confirmation_message,
                        device.getModel()),
                null,
                getString(R.string.dialog_yes),
                getString(R.string.dialog_cancel),
                null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // On confirm, the lock is kept; the waiting dialog and lock are cleared by
                        // the DeactivateDevice success or failure handlers.
                        showWaitingDialog();
                        UserAccountManager accountManager = UserAccountManager.getInstance();
                        accountManager.deactivateDeviceAsync(
                                accountManager.getSignedInUserId(), //user id
                                null,
                                device, //device
                                SignedInAccountFragment.this.getLanguage()); //language
                        break;

                    default:
                        // Any button other than confirm ends the flow here, so the lock is
                        // released at once.
                        ActivityHelper.unlockOrientation(getActivity());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // The animator and detector are created together in the posted callback, so a non-null
        // detector means both exist and must be released.
        if (mScrollDetector != null) {
            mScrollDependentTitleToOpaqueAnimator = null;
            // Detaches the scroll listener so it no longer calls back into this fragment after its
            // views are gone.
            mScrollDetector.removeFromViewTreeObserver();
            mScrollDetector = null;
        }
        mScrollView = null;
        mScrollDependentTitleContainer = null;
        mProfileImage = null;
        mUsername = null;
        mEmail = null;
        mDeviceListContainer = null;
        mDeviceListProgress = null;
        mDeviceListErrorMessage = null;
        mCoverImage = null;
        super.onDestroyView();
    }

    /**
     * Shared by the user-data and device-list failure events. The spinner is always hidden first,
     * and only code 1001 is shown as an info dialog instead of the inline message.
     */
    private void onErrorRefreshingData(int errorCode, String errorMessage) {
        showDeviceListProgress(false);
        switch (errorCode) {
            case 1001:
                getDialogManager().showInfo(errorMessage);
                break;

            default:
                // A server message wins. Without one, the stale-information warning is shown if
                // devices were listed before, otherwise a general error.
                showDeviceListErrorMessage(errorMessage != null ?
                        errorMessage :
                        getString(
                                (mDevices != null && !mDevices.isEmpty()) ?
                                        R.string.common_warning_stale_information :
                                        R.string.common_general_error));
                break;
        }
    }

    public void onEventMainThread(RefreshUserDataFailedEvent event) {
        onErrorRefreshingData(event.getErrorCode(), event.getErrorMessage());
    }

    /**
     * First step of the refresh chain; the device list is fetched only after user data succeeds,
     * so either failure event can end the chain.
     */
    public void onEventMainThread(RefreshUserDataSuccessfulEvent event) {
        // When user data refreshes, refresh the device list
        showUserInformation(event.getUser());
        UserAccountManager.getInstance().refreshDeviceListAsync(getLanguage());
    }

    public void onEventMainThread(RefreshDeviceListFailedEvent event) {
        onErrorRefreshingData(event.getErrorCode(), event.getErrorMessage());
    }

    /**
     * Last step of the refresh chain: clears the spinner and any earlier error, then rebuilds the
     * rows from the refreshed user.
     */
    public void onEventMainThread(RefreshDeviceListSuccessfulEvent event) {
        showDeviceListProgress(false);
        showDeviceListErrorMessage(null);
        showDeviceList(
                event.getUser().getImmutableDeviceList(),
                event.getUser().getActiveDeviceLimit());
    }

    public void onEventMainThread(UpdateUserDataSuccessfulEvent event) {
        showUserInformation(event.getUser());
    }

    /**
     * Only code 1001 is surfaced; any other sync-up failure is ignored by this screen.
     */
    public void onEventMainThread(SyncUpFailedEvent event) {
        switch (event.getErrorCode()) {
            case 1001:
                getDialogManager().showInfo(event.getErrorMessage());
                break;
        }
    }

    /**
     * Starts a full refresh so the deactivated device drops out of the list once the device-list
     * success event arrives.
     */
    public void onEventMainThread(DeactivateDeviceSuccessfulEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        UserAccountManager.getInstance().refreshUserDataAsync(getLanguage());
    }

    /**
     * On failure the list is left as it was and only a generic error toast is shown.
     */
    public void onEventMainThread(DeactivateDeviceFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }
}

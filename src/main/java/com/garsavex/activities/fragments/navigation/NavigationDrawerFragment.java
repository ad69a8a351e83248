/*
 * Builds and drives a navigation drawer list. getNavigationDrawerConfig turns an override string
 * array, or every NavigationItem when that array is empty, into a list of items, divider positions
 * and an account-header flag, adjusting the list by the rating blacklist and the developer-options
 * preference. updateViews runs on every onStart and on developer-options events, and pushes that
 * config into the adapter and the account header. Row taps and header taps both end in
 * handleNavigationItemClick, which either starts an activity (notifying the listener first) or
 * handles the item itself. The EventBus registration made in onCreateView is undone in
 * onDestroyView, which also drops every view reference.
 */
package com.garsavex.activities.fragments.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AboutUsActivity;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.UserAccountDecorationHelper;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.NavigationDrawerAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.ServerConfig;
import com.garsavex.settings.SettingsActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NavigationDrawerFragment extends AbstractFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DrawerLayout.DrawerListener {

    /**
     * An override array entry equal to this marker records a section divider position instead of
     * adding an item.
     */
    private static final String NAVIGATION_DRAWER_SECTION_DIVIDER = "---";

    private OnNavigationItemClickListener mOnItemClickListener;
    private ListView mListView;
    private View mAccountHeader;
    private NavigationDrawerAdapter mAdapter;
    /**
     * When non-null, this item's row is kept checked, and launching another item's activity calls
     * finish().
     */
    private NavigationItem mSelectedItem;
    private ImageView mProfileImage;
    private View mAccountInfoContainer;
    private TextView mAccountName;
    private TextView mAccountEmail;
    private View mLoggedOutMessage;
    /**
     * Non-null only while the signed-out message is shown; onDrawerOpened uses it as the signal to
     * pulse that message.
     */
    private Animation mPulseAnimation;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.nav_drawer_fragment;
    }

    public void setOnItemClickListener(OnNavigationItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Touches mListView, so call it only between onCreateView and onDestroyView, or it throws a
     * NullPointerException.
     */
    public void setSelectedItem(NavigationItem selectedItem) {
        mSelectedItem = selectedItem;

        if (mSelectedItem == null) {
            mListView.clearChoices();
        } else {
            setSelectedItemChecked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter belongs to the fragment rather than the view, so it outlives a view
        // recreation; updateViews attaches it to each new list.
        mAdapter = new NavigationDrawerAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setDividerHeight(0);
        // Rows are checked through setItemChecked; onItemClick moves the check back after a tap.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        // Delivers DeveloperOptionsStateChangedEvent to onEventMainThread until onDestroyView
        // unregisters.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on each start so the items and the signed-in state match the current preferences
        // and account.
        updateViews();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateViews() {
        final NavigationDrawerConfig config = getNavigationDrawerConfig();

        // Check if we have an account section that needs to get added
        if (config.hasAccountSection() && mAccountHeader == null) {
            // Runs once per view: the mAccountHeader check stops a second header on later updates,
            // and onDestroyView nulls it so a new view gets its own.
            initializeAccountHeader();

            // isSelectable is false, so the header takes no part in single-choice checking and its
            // taps reach onClick rather than onItemClick.
            mListView.addHeaderView(mAccountHeader, NavigationItem.LOGIN, false);
        }

        // Fake a paddingTopStatusBar
        if (!config.hasAccountSection() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without an account header, the list is padded by the status bar height so the first
            // row starts below the status bar.
            mListView.setPadding(0, ViewHelper.getStatusBarHeight(getResources()), 0, 0);
        }

        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mAdapter);
        }

        // Dividers and items are both replaced before the single notifyDataSetChanged call redraws
        // the list.
        mAdapter.setSectionDividerIndices(config.getSectionDividerIndices());
        mAdapter.setDataSource(config.getNavigationItems());
        mAdapter.notifyDataSetChanged();

        // Does nothing when no account header was added.
        updateAccountHeader();
    }

    private void initializeAccountHeader() {
        // The list is passed as parent only for layout params; attachToRoot is false because
        // addHeaderView attaches it.
        mAccountHeader = getActivity().getLayoutInflater().inflate(R.layout.nav_drawer_account_header, mListView, false);
        mProfileImage = (ImageView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_ProfileImage);
        mAccountInfoContainer = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_AccountInfoContainer);
        mLoggedOutMessage = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage);
        mAccountName = (TextView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Name);
        mAccountEmail = (TextView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Email);

        // onClick acts only when the clicked view's id is R.id.NavigationDrawerAccountHeader, so
        // the header layout's root must carry that id.
        mAccountHeader.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        // Avoid possible memory leaks
        mListView = null;
        mAccountHeader = null;
        mProfileImage = null;
        mAccountInfoContainer = null;
        mAccountName = null;
        mAccountEmail = null;
        mLoggedOutMessage = null;
        mPulseAnimation = null;
        super.onDestroyView();
    }

    /**
     * Called on the main thread, so the list can be rebuilt directly and DEVELOPER_OPTIONS appears
     * or vanishes.
     */
    public void onEventMainThread(OnDeveloperOptionsStateChangedTask.DeveloperOptionsStateChangedEvent event) {
        updateViews();
    }

    /**
     * Example: override {"LOGIN","SETTINGS","---","HELP"} gives items [SETTINGS, HELP] and
     * dividers [1], because the divider sits at array position 2 and LOGIN was seen first. Divider
     * indices are array positions (minus one once LOGIN has appeared), so earlier dividers or
     * invalid names also shift them.
     */
    private NavigationDrawerConfig getNavigationDrawerConfig() {
        final List<Integer> sectionDividerIndices = new ArrayList<>();
        boolean hasAccountControl = false;
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        final String[] navigationItemsOverride = getResources().getStringArray(R.array.override_top_level_navigation_drawer_items);
        final List<NavigationItem> enabledItems;

        // A null or empty override array falls through to the full enum list.
        if (navigationItemsOverride != null && navigationItemsOverride.length > 0) {
            // The extra slot leaves room for DEVELOPER_OPTIONS being appended below.
            enabledItems = new ArrayList<>(navigationItemsOverride.length + 1);

            NavigationItem item = null;
            for (int i = 0, j = navigationItemsOverride.length; i < j; i++) {
                final String overrideItem = navigationItemsOverride[i];

                // Check for a section divider
                if (NAVIGATION_DRAWER_SECTION_DIVIDER.equals(overrideItem)) {
                    // In case we have an account control, we need to adjust the relative position of the divider
                    sectionDividerIndices.add(hasAccountControl ? (i - 1) : i);
                } else {
                    item = null;
                    try {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant; the entry is logged and skipped.
                        item = NavigationItem.valueOf(overrideItem);
                    } catch (IllegalArgumentException e) {
                        TwLog.e(getClass(), "Invalid override item specified for the top level navigation "
                                + "drawer items: " + overrideItem + "\n"
                                + "Check the override_top_level_navigation_drawer_items array in config "
                                + "common and make sure that the entries match the members of the NavigationItem enum!");
                    }

                    // LOGIN never becomes a row here; it only sets the flag for the account
                    // header. Other repeated names are added once per occurrence.
                    if (item == NavigationItem.LOGIN) {
                        hasAccountControl = true;
                    } else if (item != null) {
                        enabledItems.add(item);
                    }
                }
            }
        } else {
            // Mutable copy, items are removed or added below
            enabledItems = new ArrayList<>(Arrays.asList(NavigationItem.values()));
        }

        if (new AppPrompter((AbstractFragmentActivity) getActivity()).isDeviceBlackListedFromRating()) {
            // List.remove drops only the first occurrence.
            enabledItems.remove(NavigationItem.RATE_THE_APP);
        }

        // The contains check keeps an override-listed DEVELOPER_OPTIONS in its place; otherwise it
        // is appended as the last row.
        if (preferences.areDeveloperOptionsEnabled()) {
            if (!enabledItems.contains(NavigationItem.DEVELOPER_OPTIONS)) {
                enabledItems.add(NavigationItem.DEVELOPER_OPTIONS);
            }
        } else {
            enabledItems.remove(NavigationItem.DEVELOPER_OPTIONS);
        }

        // We don't want to display the account drawer in sub-, account section of the app
        return new NavigationDrawerConfig(enabledItems, sectionDividerIndices, hasAccountControl && !isInAccountScreenHierarchy());
    }

    /**
     * Returns false when the fragment is not added, has no activity, or the activity class has no
     * package. Any package name containing ".account" counts as the account hierarchy.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean isInAccountScreenHierarchy() {
        boolean isInAccountHierarchy = false;

        // Avoid NPEs if isAdded() is false
        if (isAdded()) {
            final Activity activity = getActivity();

            if (activity != null) {
                final Package pack = activity.getClass().getPackage();

                String packageName = null;

                // The package may be null
                if (pack != null) {
                    packageName = pack.getName();
                }

                // For example, an activity in com.garsavex.activities.account counts as part of
                // the account hierarchy.
                isInAccountHierarchy = packageName != null
                        && packageName.contains(".account");
            }
        }

        return isInAccountHierarchy;
    }

    /**
     * Signed out: shows the message and loads the pulse animation once for reuse. Signed in: drops
     * the animation so onDrawerOpened won't pulse, fills name and email, and loads the picture.
     */
    private void updateAccountHeader() {
        if (mAccountHeader != null) {
            final User user = UserAccountManager.getInstance().getSignedInUser();

            if (user == null) {
                mAccountInfoContainer.setVisibility(View.GONE);
                mProfileImage.setVisibility(View.GONE);
                mLoggedOutMessage.setVisibility(View.VISIBLE);

                if (mPulseAnimation == null) {
                    mPulseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
                }
            } else {
                mPulseAnimation = null;
                mAccountInfoContainer.setVisibility(View.VISIBLE);
                mProfileImage.setVisibility(View.VISIBLE);
                mLoggedOutMessage.setVisibility(View.GONE);

                mAccountName.setText(user.getUsername());
                mAccountEmail.setText(user.getEmail());

                UserAccountDecorationHelper.loadUserProfilePicture(user, mProfileImage);
            }
        }
    }

    /**
     * Example: with the account header, tapping list position 1 gives adjustedPosition 0, the
     * first adapter item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because of the header views, we need to substract them from the adjusted position
        final int adjustedPosition = position - mListView.getHeaderViewsCount();

        if (mSelectedItem != null) {
            // Tapping the item of the current screen does nothing.
            if (mSelectedItem == mAdapter.getItem(adjustedPosition)) {
                return;
            }

            // Single-choice mode has already moved the check to the tapped row; this puts it back
            // on the selected item's row.
            setSelectedItemChecked();
        } else {
            mListView.setItemChecked(adjustedPosition, false);
        }

        // Runs for every tap that is not on the current screen's item.
        handleNavigationItemClick(mAdapter.getItem(adjustedPosition));
    }

    /**
     * Only the account header registers this fragment as its click listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.NavigationDrawerAccountHeader: {
                handleNavigationItemClick(NavigationItem.LOGIN);
                break;
            }
        }
    }

    /**
     * Each case either builds an intent or handles the item and returns. HELP, FEEDBACK, ABOUT_US,
     * WHATS_NEW and GARSAVEX_BLOG require a CONNECTED network status and otherwise show an info
     * dialog. RATE_THE_APP returns early, so the listener is not notified and finish() is not
     * reached.
     */
    private void handleNavigationItemClick(NavigationItem navigationItem) {
        Intent intent = null;

        switch (navigationItem) {
            case LOGIN: {
                intent = new Intent(getActivity(), AccountActivity.class);
                break;
            }
            case RESTORE_PURCHASES: {
                AnalyticsManager.getInstance().logRestorePurchaseClicked();
                intent = RestorePurchasesActivity.newIntent(true, getActivity());
                break;
            }
            case RATE_THE_APP: {
                final ServerConfig serverConfig = ((AppState) getActivity().getApplication()).getServerConfig();

                // A missing server config falls back to the Play Store intent.
                if (serverConfig == null || !serverConfig.isEnhancedRatingEnabled()) {
                    startActivity(ActivityHelper.createPlayStoreIntent(getActivity()));
                } else {
                    new AppPrompter((AbstractFragmentActivity) getActivity()).handleGeneralRateDialog();
                }
                return;
            }
            case SETTINGS: {
                intent = new Intent(getActivity(), SettingsActivity.class);
                break;
            }
            case HELP: {
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    return;
                }

                intent = ActivityHelper.getHelpIntent(getActivity());
                break;
            }
            case FEEDBACK: {
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    return;
                }

                intent = ActivityHelper.getSendFeedbackIntent(getActivity());
                break;
            }
            case ABOUT_US: {
                // A non-empty override URL opens externally in place of AboutUsActivity.
                final String overrideUrl = getString(R.string.network_about_us_override_url);

                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    return;
                }

                if (!overrideUrl.isEmpty()) {
                    intent = ActivityHelper.createExternalUrlIntent(overrideUrl);
                } else {
                    intent = new Intent(getActivity(), AboutUsActivity.class);
                }
                break;
            }
            case WHATS_NEW: {
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    return;
                }

                intent = ActivityHelper.createWhatsNewIntent(getActivity(), getLanguage());
                break;
            }
            case GARSAVEX_BLOG: {
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    return;
                }

                final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
                String url = serverConfig != null ? serverConfig.getBlogUrl() : null;

                // A null or empty blog URL from the server config is replaced by the template,
                // filled with the app language key, plus the tracking suffix.
                if (TextUtils.isEmpty(url)) {
                    url = getString(R.string.garsavex_blog_url_template, LanguageManager.getInstance().getAppLanguage().getKey())
                            + getString(R.string.garsavex_blog_utm_tracking_nav_drawer);
                }

                intent = ActivityHelper.createExternalUrlIntent(url);
                break;
            }
            case DEVELOPER_OPTIONS: {
                intent = new Intent(getActivity(), DeveloperOptionsActivity.class);
                break;
            }
        }

        if (intent != null) {
            // The flag is ORed into any flags the helper already set. If the target activity is
            // already in the task, the activities above it are cleared.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The listener hears of the item before the activity starts, and only for items that
            // produce an intent.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(navigationItem);
            }

            // A failed start shows a toast; the method still continues to the finish() check.
            try {
                startActivity(intent);
            } catch (Exception e) {
                // Starting the activity may fail
                showGenericErrorToast();
            }

            // finish() runs only when a selected item has been set; a drawer with no selected item
            // leaves its host in place.
            if (mSelectedItem != null) {
                finish();
            }
        }
    }

    /**
     * Needs both the adapter data and the header views to be present, because
     * getSelectedItemPosition counts them both.
     */
    private void setSelectedItemChecked() {
        final int newSelectedPosition = getSelectedItemPosition();
        mListView.setItemChecked(newSelectedPosition, true);
    }

    /**
     * Example: SETTINGS at data index 0 with one header gives list position 1. A null selection
     * gives INVALID_POSITION.
     */
    public int getSelectedItemPosition() {
        return mSelectedItem == null ? AdapterView.INVALID_POSITION : (mAdapter.getDataSet().indexOf(mSelectedItem) + mListView.getHeaderViewsCount());
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * Pulses the signed-out message only while it is visible and the animation is loaded.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        if (mLoggedOutMessage != null && mPulseAnimation != null
                && mLoggedOutMessage.getVisibility() == View.VISIBLE) {

            // Delay the start of the animation
            mLoggedOutMessage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the 500 ms delay, the check runs again, because the view may have been
                    // destroyed or the user may have signed in during that time.
                    if (!isViewDestroyed() && mLoggedOutMessage.getVisibility() == View.VISIBLE) {
                        mLoggedOutMessage.startAnimation(mPulseAnimation);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Called with the item just before its activity starts; it is not called for RATE_THE_APP or
     * for items blocked while offline.
     */
    public interface OnNavigationItemClickListener {

        void onItemClick(NavigationItem navigationItem);
    }

    /**
     * A snapshot built by getNavigationDrawerConfig and read once per updateViews. Null arguments
     * fall back to all enum values and to no dividers.
     */
    private static final class NavigationDrawerConfig {

        private List<NavigationItem> mNavigationItems;
        private List<Integer> mSectionDividerIndices;
        private boolean mHasAccountSection;

        NavigationDrawerConfig(List<NavigationItem> navigationItems, List<Integer> sectionDividerIndices, boolean hasAccountSection) {
            mNavigationItems = navigationItems == null ? Arrays.asList(NavigationItem.values()) : navigationItems;
            mSectionDividerIndices = sectionDividerIndices == null ? Collections.<Integer>emptyList() : sectionDividerIndices;
            mHasAccountSection = hasAccountSection;
        }

        List<Integer> getSectionDividerIndices() {
            return mSectionDividerIndices;
        }

        List<NavigationItem> getNavigationItems() {
            return mNavigationItems;
        }

        boolean hasAccountSection() {
            return mHasAccountSection;
        }
    }
}

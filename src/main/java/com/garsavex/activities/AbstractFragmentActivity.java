/*
 * Base activity for the app's screens: onCreate applies the app language and the primary color,
 * and setContentView and setSupportActionBar wire an optional navigation drawer. New intents and
 * back, up, search, key and network-status events go to each attached AbstractFragment. For back,
 * up, search and key events, the first fragment that returns true ends the chain. Registered
 * header views slide away or back as a main scrollable view scrolls, by comparing an accumulated
 * scroll amount with thresholds derived from the content height. It also manages the waiting
 * dialog, tutorial overlays, a developer network-settings banner and a launched-from extra added
 * to every intent it starts.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationDrawerFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Language;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.Request;
import com.garsavex.network.Response;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;
import com.garsavex.view.AbsListViewScrollDetector;
import com.garsavex.view.RecyclerViewScrollDetector;
import com.garsavex.view.ViewTreeScrollDetector;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Subclasses must call setContentView before setSupportActionBar, because the drawer listener
 * wiring reads the drawer layout and navigation fragment that setContentView looks up.
 */
@SuppressWarnings("unused")
public abstract class AbstractFragmentActivity extends AppCompatActivity implements IActivity, NetworkStatusListener {

    /**
     * For passing primary color to a newly created activity so that it can apply the color before inserting
     * fragments in onCreate.
     */
    public static final String KEY_PRIMARY_COLOR = "KEY_PRIMARY_COLOR";

    /**
     * The content height threshold divider for showing the header views. When the scrolling (list/grid)
     * content stops but is still scrolled down and the user scrolls again for an amount of pixels less
     * than (Content height / SHOW_THRESHOLD_DIVIDER), the header views won't requestShow.
     */
    protected static final int HEADER_VIEWS_SHOW_CONTENT_HEIGHT_THRESHOLD_DIVIDER = 10;

    /**
     * The content height threshold divider for hiding the header views. When the scrolling (list/grid)
     * content stops but is still and the user scrolls again for an amount of pixels less
     * than (Content height / HIDE_THRESHOLD_DIVIDER), the header views won't requestHide.
     */
    protected static final int HEADER_VIEWS_HIDE_CONTENT_HEIGHT_THRESHOLD_DIVIDER = 3;
    /**
     * Duration of the slide animation used by showHeaders, in milliseconds.
     */
    protected static final int HEADER_VIEWS_ANIMATION_DURATION_MILLIS = 300;
    /**
     * Delay in milliseconds between a navigation drawer item click and closing the drawers, so the
     * click can take effect while the drawer is still open.
     */
    static final int DRAWER_HIDE_DELAY = 500;
    /**
     * Created once in onCreate and bound to this activity's support fragment manager.
     */
    private IDialogManager mDialogManager;
    /**
     * Last network status seen; read in onCreate and replaced only on the UI thread, after
     * fragments have been told of the change.
     */
    private NetworkManagerInterface.Status mOldStatus;
    /**
     * Non-null only while the developer network-settings banner is attached to the decor view.
     */
    private TextView mNetworkSettingsOverlay;

    /**
     * True between onStart and onStop.
     */
    private boolean mIsVisible;

    /**
     * The progress dialog from showWaitingDialog, kept so a second call does not stack another one
     * and dismissWaitingDialog only dismisses this one.
     */
    protected AlertDialogFragment mWaitingDialog;
    /**
     * Holds the accumulated scrolling (down or up) amount of the AppBar(action bar) as users scrolls the
     * main scrollable view.
     */
    private float mAccumulatedScrollY;

    /**
     * The {@link HeaderViewEntry} instances for the header views like navigation tabs, toolbar and others.
     * The header views are shown/hidden when users scroll UP of DOWN on the main scrollable view.
     */
    private List<HeaderViewEntry> mHeaderViews;

    /**
     * If the header views should be currently visible or not
     */
    private boolean mAreHeaderViewsVisible;

    /**
     * The main scrollable view whose UP/DOWN scroll motions show or hide the header views
     */
    private View mMainScrollableView;
    /**
     * Created on first use for views that are neither AbsListView nor RecyclerView, then reused
     * with a new target view on later calls.
     */
    private ViewTreeScrollDetector mViewTreeScrollDetector;

    /**
     * The scrolling down threshold. When the content is still scrolling down and scroll amount exceeds
     * this threshold, the header views will be hidden. If the content stops scrolling, but is still scrolled
     * down and users scrolls up or down a bit (by an amount lower than this threshold), the header views
     * won't be hidden.
     */
    private float mHeaderHideThreshold;

    /**
     * The scrolling up threshold. When the content is still scrolled down, but not scrolling and the user
     * scrolls down for an amount larger than this threshold, the header views will show up. If the user
     * scrolls down for an amount lower than this threshold, the header views won't requestShow.
     */
    private float mHeaderShowThreshold;

    /**
     * The primary color for the app bar
     */
    private int mPrimaryColor;
    /**
     * Derived from the primary color in setPrimaryColor, or read from the theme by getAccentColor
     * while still 0.
     */
    private int mAccentColor;
    /**
     * Derived from the primary color in setPrimaryColor, or read from the theme by
     * getPrimaryDarkColor while still 0.
     */
    private int mPrimaryDarkColor;

    /**
     * Null when the layout has no drawer_layout view; every use checks for that.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Only created when both shouldShowNavigationDrawer and shouldShowDrawerToggle return true.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Looked up by id in setContentView; null when the layout has no such fragment.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Cached height in pixels of the counted header views; 0 means not yet measured, so
     * hasSingleLineNavigation measures again.
     */
    private int mHeaderViewsHeight;

    /**
     * A flag that's enabled when the activity is recreated from a saved state
     */
    private boolean mRecreatedAfterConfigChange;

    /**
     * Result cached by hasSingleLineNavigation once a non-zero header height has been measured.
     */
    private boolean mHasSingleLineNavigation;
    /**
     * Created lazily by showTutorialOverlay; holds overlays until removeTutorialOverlays empties
     * it.
     */
    private List<TutorialOverlay> mTutorialOverlays;
    /**
     * Created lazily by whichever tutorial method needs it first.
     */
    private TutorialOverlayProvider mTutorialOverlayProvider;
    /**
     * Intent extra key under which the class name of the launching activity is stored.
     */
    String KEY_ACTIVITY_LAUNCHED_FROM = "LAUNCHED_FROM";

    /**
     * The saved state bundle takes priority over intent extras for the primary color. Thresholds
     * are computed before any header view can be registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply language. Check if landing intent has a forced language
        LanguageManager.getInstance().setIntentForcedLanguage(getIntent());
        // Reads the locale currently set on the resources, so it can be compared with the app
        // language before any view is inflated.
        final Locale currentLocale = getResources().getConfiguration().locale;
        Language language = getLanguage();
        // The Language that matches the lowercased country code of the current locale. For a
        // locale with country "DE" the lookup uses "de".
        Language termsLanguage = Language.nullableValueOf(currentLocale.getCountry().toLowerCase(currentLocale));

        // When the two differ, the resources configuration is switched to the app language's
        // locale, so strings loaded later by this activity use it.
        if (termsLanguage != language) {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.locale = language.getLocale();
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }

        // True for any recreation from saved state, not only for a configuration change.
        mRecreatedAfterConfigChange = savedInstanceState != null;
        TwLog.i(getClass(),"AbstractFragmentActivity: " + this + "; launched from: " + getIntent().getStringExtra(KEY_ACTIVITY_LAUNCHED_FROM));

        // Bundle for the primary color: saved state if recreated, else intent extras, else an
        // empty bundle so the reads below never see null.
        Bundle bundle = getIntent().getExtras();
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else if (bundle == null) {
            bundle = new Bundle();
        }

        // Seeds the previous status so the first onStatusChanged can report a real old value.
        mOldStatus = getNetworkManager().getStatus();
        mDialogManager = DialogManager.newInstance(getSupportFragmentManager(), this);

        // -1 marks a missing extra, so an extra equal to -1 also falls back to the theme color. At
        // this point mPrimaryColor is still 0, so getPrimaryColor resolves colorPrimary from the
        // theme.
        int primaryColor = bundle.getInt(KEY_PRIMARY_COLOR, -1);
        if (primaryColor == -1) primaryColor = getPrimaryColor();
        // Runs before setContentView, so the drawer layout and action bar are usually still null
        // here. setContentView and the toolbar setup pick up mPrimaryColor later.
        setPrimaryColor(primaryColor);

        // Integer division feeds the float thresholds. A content height of 1800 px gives a hide
        // threshold of 600 and a show threshold of 180.
        int contentAreaHeight = ViewHelper.getContentAreaHeight(getResources());
        mHeaderHideThreshold = contentAreaHeight / HEADER_VIEWS_HIDE_CONTENT_HEIGHT_THRESHOLD_DIVIDER;
        mHeaderShowThreshold = contentAreaHeight / HEADER_VIEWS_SHOW_CONTENT_HEIGHT_THRESHOLD_DIVIDER;

        // initialize the list of header views
        mHeaderViews = new ArrayList<>();
        // Headers start visible, so the first downward scroll past the hide threshold is what
        // hides them.
        mAreHeaderViewsVisible = true;
    }

    /**
     * Besides inflating the layout, looks up the drawer and navigation fragment and configures
     * them. Both lookups may return null for layouts without a drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.NavigationDrawer);
        boolean showNavigationDrawer = shouldShowNavigationDrawer();

        // The status bar background uses the primary color chosen in onCreate, because
        // setPrimaryColor ran before the drawer existed.
        if (mDrawerLayout != null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setStatusBarBackgroundColor(mPrimaryColor);

            // A disabled drawer is locked closed, so the user cannot swipe it open.
            if(showNavigationDrawer){
                mDrawerLayout.setDrawerShadow(R.drawable.bg_edge_shadow_start_to_end, GravityCompat.START);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
        // After a navigation item click, the drawers are closed DRAWER_HIDE_DELAY ms later. The
        // null check inside the runnable covers the drawer reference being cleared in the
        // meantime.
        if(showNavigationDrawer) {
            if (mNavigationDrawerFragment != null && mDrawerLayout != null) {
                mNavigationDrawerFragment.setOnItemClickListener(new NavigationDrawerFragment.OnNavigationItemClickListener() {
                    @Override
                    public void onItemClick(NavigationItem navigationItem) {
                        mDrawerLayout.postDelayed(new Runnable() {
                            public void run() {
                                if (mDrawerLayout != null)
                                    mDrawerLayout.closeDrawers();
                            }
                        }, DRAWER_HIDE_DELAY);
                    }
                });
            }
        }
    }

    /**
     * Installs one of two drawer listeners, depending on shouldShowDrawerToggle. Both forward
     * every drawer event to the navigation fragment and hide the keyboard when the drawer opens.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if(shouldShowNavigationDrawer()){
            if (mDrawerLayout != null) {
                if (shouldShowDrawerToggle()) {
                    // The toggle variant also drives the hamburger icon and shows the header views
                    // when the drawer opens, so the toolbar is never scrolled away behind an open
                    // drawer.
                    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
                        @Override
                        public void onDrawerOpened(View drawerView) {
                            super.onDrawerOpened(drawerView);
                            showHeaders(true);
                            hideSoftTouchKeyboard(getCurrentFocus());
                            mNavigationDrawerFragment.onDrawerOpened(drawerView);
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            super.onDrawerClosed(drawerView);
                            mNavigationDrawerFragment.onDrawerClosed(drawerView);
                        }

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            super.onDrawerSlide(drawerView, slideOffset);
                            mNavigationDrawerFragment.onDrawerSlide(drawerView, slideOffset);
                        }

                        @Override
                        public void onDrawerStateChanged(int newState) {
                            super.onDrawerStateChanged(newState);
                            mNavigationDrawerFragment.onDrawerStateChanged(newState);
                        }
                    };
                    // The toggle is also the drawer listener, so it both animates the icon and
                    // runs the overrides above.
                    mDrawerLayout.setDrawerListener(mDrawerToggle);
                } else {
                    // Without a toggle no icon is drawn, and the events are only forwarded to the
                    // navigation fragment.
                    mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            mNavigationDrawerFragment.onDrawerSlide(drawerView, slideOffset);
                        }

                        @Override
                        public void onDrawerOpened(View drawerView) {
                            hideSoftTouchKeyboard(getCurrentFocus());
                            mNavigationDrawerFragment.onDrawerOpened(drawerView);
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            mNavigationDrawerFragment.onDrawerClosed(drawerView);
                        }

                        @Override
                        public void onDrawerStateChanged(int newState) {
                            mNavigationDrawerFragment.onDrawerStateChanged(newState);
                        }
                    });
                }
            }
        }
    }

    /**
     * syncState must run after restore so the toggle icon matches whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Forwarded so the toggle can refresh its icon and dimensions for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Saved so the recreated activity's onCreate can restore the same color before its fragments
     * are inserted.
     */
    @Override
    protected void onSaveInstanceState(Bundle oldBundle) {
        super.onSaveInstanceState(oldBundle);
        oldBundle.putInt(KEY_PRIMARY_COLOR, mPrimaryColor);
    }

    /**
     * Cleanup runs before super.onDestroy: header views are dropped, tutorial overlays are
     * dismissed and destroyed, the scroll listener is detached and the keyboard is hidden.
     */
    @Override
    protected void onDestroy() {
        mNetworkSettingsOverlay = null;
        mHeaderViews.clear();
        removeTutorialOverlays(true);
        disableNavigationAutoHide();
        hideSoftTouchKeyboard(null);
        super.onDestroy();
    }

    /**
     * The banner is refreshed on every start, so developer setting changes made on another screen
     * show up when returning here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mIsVisible = true;
        AnalyticsManager.getInstance().onActivityStart(this);
        TwLog.i("FlurrySession", toString() + " Start session");
        // Highlights this activity's item in the drawer; subclasses supply it through
        // getNavigationItem, which returns null here.
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.setSelectedItem(getNavigationItem());
        }
        updateNetworkSettingsOverlay();

    }

    @SuppressLint("SetTextI18n")
    public void updateNetworkSettingsOverlay() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();
        if(sharedPreferences.areDeveloperOptionsEnabled() && sharedPreferences.showNetworkSettingsOverlay()){
            ApiManager apiManager = ApiManager.getInstance();

            // The banner is inflated and added to the decor view only once; later calls just
            // update its text and color.
            if(mNetworkSettingsOverlay == null){
                mNetworkSettingsOverlay = (TextView) getLayoutInflater().inflate(R.layout.network_settings_overlay, rootView, false);
                rootView.addView(mNetworkSettingsOverlay);
                // The top margin is applied after posting, once the view has been attached and has
                // layout params. It pushes the banner below the status bar.
                mNetworkSettingsOverlay.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if(mNetworkSettingsOverlay != null) {
                                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mNetworkSettingsOverlay.getLayoutParams();
                                    if (lp != null) {
                                        lp.setMargins(0, ViewHelper.getStatusBarHeight(getResources()), 0, 0);
                                        mNetworkSettingsOverlay.setLayoutParams(lp);
                                    }
                                }
                            }
                        }
                );
            }

            URL defaultRequestServerUrl = apiManager.getDefaultApiRequestServerUrl();
            String defaultApiPartnerId = apiManager.getDefaultApiPartnerId();
            String defaultUpSellPartnerId = apiManager.getDefaultApiUpSellPartnerId();

            URL currentRequestServerUrl = apiManager.getApiRequestServerUrl();
            String currentApiPartnerId = apiManager.getApiPartnerId();
            String currentUpSellPartnerId = apiManager.getApiUpSellPartnerId();

            // Green only when the server URL and both partner IDs all equal their defaults; any
            // single difference turns the text red.
            boolean isDefaultOverlayText = currentRequestServerUrl.equals(defaultRequestServerUrl) && currentApiPartnerId.equals(defaultApiPartnerId) && currentUpSellPartnerId.equals(defaultUpSellPartnerId);
            String upSellPartnerText = "N/A";
            // An empty up-sell partner ID is shown as "N/A".
            if (!currentUpSellPartnerId.isEmpty()) {
                upSellPartnerText = String.valueOf(currentUpSellPartnerId);
            }
            mNetworkSettingsOverlay.setText(currentRequestServerUrl + " :: partner ID = " + currentApiPartnerId +
                    " :: up-sell partner ID = " + upSellPartnerText);
            mNetworkSettingsOverlay.setTextColor(ContextCompat.getColor(this, isDefaultOverlayText ? R.color.garsavex_grass_green : R.color.garsavex_fire_engine_red));

        } else if(mNetworkSettingsOverlay != null) {
            rootView.removeView(mNetworkSettingsOverlay);
            mNetworkSettingsOverlay = null;
        }
    }

    @Override
    protected void onStop() {
        mIsVisible = false;
        AnalyticsManager.getInstance().onActivityStop(this);
        TwLog.i("FlurrySession", toString() + " End session");
        super.onStop();
    }

    /**
     * Passes the new intent's extras to every AbstractFragment; the activity itself does not call
     * super or setIntent here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        List<AbstractFragment> fragmentList;
        fragmentList = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragmentList) {
            fragment.onNewIntent(intent.getExtras());
        }
    }

    /**
     * Search goes to fragments in fragment manager order; the first one that returns true consumes
     * it. If none does, the system search is not started because this returns false.
     */
    @Override
    public boolean onSearchRequested() {
        List<AbstractFragment> fragmentList = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragmentList) {
            if (fragment.onSearchRequested()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back first closes any tutorial overlay, then an open start drawer, then lets each fragment
     * consume it. Only then is the app-close event logged, for the task root only, before the
     * default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (!removeTutorialOverlays(false)) {
            if(mDrawerLayout == null || !mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                List<AbstractFragment> fragmentList = safeGetAbstractFragments();
                for (AbstractFragment fragment : fragmentList) {
                    if (fragment.onBackPressed())
                        return;
                }
                if(isTaskRoot())
                    AnalyticsManager.getInstance().onAppClose(getActivity());
                super.onBackPressed();
            } else {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Fragments get the first chance; if none handles up and the default up navigation fails, the
     * activity finishes. The event is always reported as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        List<AbstractFragment> fragmentList = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragmentList) {
            if (fragment.onNavigateUp())
                return true;
        }

        if (!super.onSupportNavigateUp()) finish();
        return true;
    }

    /**
     * Returns the attached fragments that are AbstractFragment instances, in fragment manager
     * order. A null list from the fragment manager becomes an empty list, and instanceof also
     * skips null slots.
     */
    protected List<AbstractFragment> safeGetAbstractFragments() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        List<AbstractFragment> abstractFragments;
        if (fragmentList == null) {
            abstractFragments = Collections.emptyList();
        } else {
            abstractFragments = new ArrayList<>(fragmentList.size());
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof AbstractFragment) {
                    abstractFragments.add((AbstractFragment) fragment);
                }
            }
        }
        return abstractFragments;
    }

    /**
     * The network listener is only registered while resumed, so status changes are not delivered
     * while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTaskSwitcherEntry();
        getNetworkManager().addStatusListener(this);
        AnalyticsManager.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        getNetworkManager().removeStatusListener(this);
        AnalyticsManager.getInstance().onActivityPause(this);
        super.onPause();
    }

    /**
     * The drawer toggle takes the home button first when present; otherwise home is routed through
     * onSupportNavigateUp so fragments can intercept it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch(item.getItemId()) {
            case android.R.id.home:
                onSupportNavigateUp();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the id given by the network manager for the queued request.
     */
    protected <T extends Response> int getAsync(Request<T> request, ConnectionListener<T> listener) {
        return getNetworkManager().executeAsync(request, listener);
    }

    public NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    public PhotoManagerInterface getPhotoManager() {
        return PhotoManager.getInstance();
    }

    @Override
    public Language getLanguage() {
        return LanguageManager.getInstance().getAppLanguage();
    }

    /**
     * May be called off the UI thread, so the dispatch is posted. mOldStatus is replaced only
     * after fragments have received both the old and new values.
     */
    @Override
    public void onStatusChanged(final NetworkManagerInterface.Status newStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onNetworkStatusChanged(mOldStatus, newStatus);
                mOldStatus = newStatus;
            }
        });
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        List<AbstractFragment> fragmentList = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragmentList) {
            TwLog.v(this.getClass(), "DDEBUG calling onActivityResult on " + fragment);
            fragment.onNetworkStatusChanged(oldStatus, newStatus);
        }
    }

    /**
     * Uses the given view, or the current focus when null. Focus is cleared before the window
     * token is used to hide the keyboard; when neither view exists nothing happens.
     */
    public void hideSoftTouchKeyboard(View touchView) {
        final View currentFocus;
        currentFocus = touchView != null ? touchView : getCurrentFocus();

        if(currentFocus != null){
            currentFocus.clearFocus();
            InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            methodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Requests focus first so the soft keyboard has a target view; a null view is ignored.
     */
    public void showSoftTouchKeyboard(View view){
        if(view != null){
            view.requestFocus();
            InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            methodManager.showSoftInput(view, 0);
        }

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public IDialogManager getDialogManager() {
        return mDialogManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TwLog.i(this.getClass(), "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
    }

    /**
     * Sets the title on the action bar too when there is one, and refreshes the recents entry so
     * it shows the new title.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        updateTaskSwitcherEntry();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
        updateTaskSwitcherEntry();
    }

    public void setSubtitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(title);
        }
    }

    public void setSubtitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(titleId);
        }
    }

    /**
     * Stores the color, then derives dark and accent colors from it. The app bar is tinted only
     * when shouldApplyPrimaryColorToAppBar allows it and an action bar exists.
     */
    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
        updateTaskSwitcherEntry();
        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        if (shouldApplyPrimaryColorToAppBar() && supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
        }
        mPrimaryDarkColor = ColorManager.getDark(mPrimaryColor);
        mAccentColor = ColorManager.getAccent(mPrimaryColor);

        // With a drawer, the drawer layout paints the status bar background itself with a variant
        // of the primary color from ColorManager.
        if (mDrawerLayout != null) {
            setStatusBarColor(Color.TRANSPARENT);
            mDrawerLayout.setStatusBarBackgroundColor(ColorManager.getWithValue(primaryColor, 1.4f));
        }
        setStatusBarColor(mPrimaryDarkColor);
    }

    /**
     * On API 21 and above, sets the recents entry to the current title and primary color, with no
     * icon; older versions skip it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateTaskSwitcherEntry() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(getTitle().toString(), null, getPrimaryColor());
        setTaskDescription(tDesc);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int statusBarColor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        getWindow().setStatusBarColor(statusBarColor);
    }

    /**
     * A stored 0 means unset, so the theme's colorPrimary is resolved and cached. A color set to
     * exactly 0 is therefore replaced by the theme color on the next read.
     */
    public int getPrimaryColor() {
        if (mPrimaryColor == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            mPrimaryColor = typedValue.data;
        }
        return mPrimaryColor;
    }

    /**
     * Same lazy theme fallback as getPrimaryColor, using colorPrimaryDark.
     */
    public int getPrimaryDarkColor() {
        if (mPrimaryDarkColor == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            mPrimaryDarkColor = typedValue.data;
        }
        return mPrimaryDarkColor;
    }

    /**
     * Same lazy theme fallback as getPrimaryColor, using colorAccent.
     */
    public int getAccentColor() {
        if (mAccentColor == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            mAccentColor = typedValue.data;
        }
        return mAccentColor;
    }

    /**
     * Registers a header view that is shown and hidden when the main scrollable view is scrolled
     *
     * @param view The header view which will be shown and hidden
     */
    protected void registerHeaderView(View view, boolean countHeight) {
        // Entries are equal when they hold the same view, so registering a view again is ignored
        // and keeps its first countHeight value.
        final HeaderViewEntry headerViewEntry = new HeaderViewEntry(view, countHeight);
        if (!mHeaderViews.contains(headerViewEntry)) {
            mHeaderViews.add(headerViewEntry);
        }
    }

    /**
     * Unregisters a previously registered header view
     *
     * @param view The header view to be removed
     */
    @SuppressWarnings("unused")
    protected void unregisterHeaderView(View view) {
        // Equality ignores countHeight, so any flag removes the matching entry.
        mHeaderViews.remove(new HeaderViewEntry(view, false));
    }

    /**
     * Called when the main scrollable view is scrolled from user touch or fling. This method will requestShow or
     * requestHide the header views; depending on the scrolling direction (UP or DOWN) and the total scrolling
     * amount (if it's larger than {@link #mHeaderHideThreshold} and {@link #mHeaderShowThreshold}).
     *
     * @param dy The vertical scrolled amount. Can be positive or negative, depending on scroll direction
     */
    public void onMainScrollableViewScrolled(float dy) {
        // A change of direction restarts the accumulation from zero. For example, after -120
        // total, a dy of +30 resets it and it becomes 30 instead of -90.
        if (dy != 0 && Math.signum(mAccumulatedScrollY) != Math.signum(dy)) mAccumulatedScrollY = 0;
        mAccumulatedScrollY += dy;

        // Positive dy shows the headers once the accumulated amount reaches mHeaderShowThreshold.
        // With a 180 px threshold, three +60 steps show them on the third step.
        if (dy > 0 && !mAreHeaderViewsVisible) {
            // the user scrolled UP
            // has the threshold been exceeded?
            if (mAccumulatedScrollY >= mHeaderShowThreshold) {
                showHeaders(true);
            }

        } else if (dy < 0 && mAreHeaderViewsVisible) {
            // the user scrolled DOWN
            // has the threshold been exceeded?
            if (mAccumulatedScrollY <= -mHeaderHideThreshold) {
                showHeaders(false);
            }
        }
    }

    /**
     * @param viewPager This should be a {@link FragmentPagerAdapter} or {@link FragmentStatePagerAdapter}
     */
    protected void enableInitialAutoHideForFragmentViewPager(ViewPager viewPager) {
        if(viewPager == null || viewPager.getAdapter() == null) return;
        final PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter.getCount() == 0) return;
        if (!(pagerAdapter instanceof FragmentPagerAdapter || pagerAdapter instanceof FragmentStatePagerAdapter))
            return;
        final int current = viewPager.getCurrentItem();
        Fragment fragment = null;
        if (pagerAdapter instanceof FragmentPagerAdapter) {
            fragment = ((FragmentPagerAdapter) pagerAdapter).getItem(current);
        } else if (pagerAdapter instanceof FragmentStatePagerAdapter) {
            fragment = ((FragmentStatePagerAdapter) pagerAdapter).getItem(current);
        }

        if (!(fragment instanceof AbstractFragment)) return;
        final Fragment fragmentForListener = fragment;
        // Waits for the next layout pass, so the fragment's view exists, and removes itself at
        // once so it runs a single time.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        AbstractFragment abstractFragment = (AbstractFragment) fragmentForListener;
                        final View mainScrollableView = abstractFragment.getMainScrollableView();
                        // Auto-hide is enabled only when the fragment has a scrollable view and
                        // opts in through shouldAutoHideNavigationBar.
                        if (mainScrollableView == null || !abstractFragment.shouldAutoHideNavigationBar()) {
                            return;
                        }
                        enableNavigationAutoHide(mainScrollableView);
                    }
                });
    }

    /**
     * Adds a scroll detector to the main scrollable view to detect scrolling and requestShow/requestHide the header views
     */
    protected void enableNavigationAutoHide(View mainScrollableView) {
        if (hasSingleLineNavigation()) return;
        if (mMainScrollableView != null && mMainScrollableView.equals(mainScrollableView)) return;

        disableNavigationAutoHide();
        mMainScrollableView = mainScrollableView;
        // hide the header views when the user scrolls down the list
        if (mMainScrollableView instanceof AbsListView) {
            AbsListViewScrollDetector absListViewScrollDetector = new AbsListViewScrollDetector(
                    new AbsListViewScrollDetector.AbsListViewScrollListener() {
                        @Override
                        public void onScroll(AbsListView absListView, float scrollDelta, float accumulatedScrollDelta) {
                            onMainScrollableViewScrolled(scrollDelta);
                        }
                    });
            ((AbsListView) mMainScrollableView).setOnScrollListener(absListViewScrollDetector);
        } else if (mainScrollableView instanceof RecyclerView) {
            RecyclerViewScrollDetector recyclerViewScrollDetector = new RecyclerViewScrollDetector(
                    new RecyclerViewScrollDetector.RecyclerViewScrollListener() {
                        @Override
                        public void onScroll(RecyclerView recyclerView, float scrollDelta, float accumulatedScrollDelta) {
                            onMainScrollableViewScrolled(scrollDelta);
                        }
                    });
            ((RecyclerView) mainScrollableView).setOnScrollListener(recyclerViewScrollDetector);
        } else {
            // Other views are followed through their view tree observer with a single reused
            // detector that is pointed at the new view.
            mViewTreeScrollDetector = mViewTreeScrollDetector == null ? new ViewTreeScrollDetector(
                    new ViewTreeScrollDetector.ViewTreeScrollListener() {
                        @Override
                        public void onScrollChanged(View targetView, float scrollDelta, float accumulatedScrollDelta) {
                            onMainScrollableViewScrolled(scrollDelta);
                        }
                    }) : mViewTreeScrollDetector;
            mViewTreeScrollDetector.setTargetView(mainScrollableView);
            mMainScrollableView.getViewTreeObserver().addOnScrollChangedListener(mViewTreeScrollDetector);
        }
    }

    /**
     * True when the counted header views are taller than 0 and no taller than the app bar height
     * plus the navigation elevation, for example a toolbar with no tabs. The result is kept until
     * mHeaderViewsHeight is reset to 0.
     */
    private boolean hasSingleLineNavigation() {
        if (mHeaderViewsHeight == 0) {
            final Resources resources = getResources();
            // get the max height for the header views to consider this a single line navigation bar
            final int maxToolbarHeight = resources.getDimensionPixelSize(R.dimen.app_bar_height) + resources.getDimensionPixelSize(R.dimen.elevation_navigation_layer);
            // determine if there are any navigation tabs
            calculateHeaderViewsHeight();

            mHasSingleLineNavigation = (mHeaderViewsHeight > 0 && mHeaderViewsHeight <= maxToolbarHeight);
        }
        return mHasSingleLineNavigation;
    }

    public final int getHeaderViewsHeight() {
        return calculateHeaderViewsHeight();
    }

    /**
     * Returns the height spanned by the counted header views: from the highest top to the lowest
     * bottom of their on-screen rectangles.
     */
    private int calculateHeaderViewsHeight() {
        mHeaderViewsHeight = 0;

        boolean goOn = false;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        Rect rect = new Rect();
        // A toolbar spanning 0 to 168 px and tabs spanning 168 to 312 px give a height of 312.
        for (HeaderViewEntry headerViewsEntry : mHeaderViews) {
            if (headerViewsEntry.shouldCountHeight()) {
                final View headerView = headerViewsEntry.getView();
                headerView.getGlobalVisibleRect(rect);

                top = Math.min(top, rect.top);
                bottom = Math.max(bottom, rect.bottom);

                goOn = true;
            }
        }
        mHeaderViewsHeight = goOn ? (bottom - top) : 0;
        int sum = 0;
        // Without counted views, falls back to the action bar height, or 0 without an action bar.
        // mHeaderViewsHeight itself stays 0 in that case.
        if (mHeaderViewsHeight <= 0) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                sum = actionBar.getHeight();
            }
        } else {
            sum = mHeaderViewsHeight;
        }
        return sum;
    }

    /**
     * Removes the scroll detector from the main scrollable view
     */
    @SuppressWarnings("deprecation")
    protected void disableNavigationAutoHide() {
        // Detaches whichever listener enableNavigationAutoHide attached, matching on the same view
        // types, then forgets the view so a later enable call attaches again.
        if (mMainScrollableView != null) {
            if (mMainScrollableView instanceof AbsListView) {
                ((AbsListView) mMainScrollableView).setOnScrollListener(null);
            } else if (mMainScrollableView instanceof RecyclerView) {
                ((RecyclerView) mMainScrollableView).setOnScrollListener(null);
            } else {
                mViewTreeScrollDetector.removeFromViewTreeObserver();
            }
            mMainScrollableView = null;
        }
    }

    /**
     * @return True if the header views are currently visible
     */
    protected boolean areHeadersVisible() {
        return mAreHeaderViewsVisible;
    }

    /**
     * Hides or shows the header views like {@link ActionBar} and other {@link View} instances previously registered
     * through {@link #registerHeaderView(android.view.View, boolean)}
     *
     * @param show If the header views should be shown
     */
    protected void showHeaders(boolean show) {
        if (show == mAreHeaderViewsVisible) return;

        mAreHeaderViewsVisible = show;
        mAccumulatedScrollY = 0f;

        for (HeaderViewEntry headerViewsEntry : mHeaderViews) {
            final View headerView = headerViewsEntry.getView();
            if (show) {
                headerView
                        .animate()
                        .translationY(0)
                        .setDuration(HEADER_VIEWS_ANIMATION_DURATION_MILLIS)
                        .setInterpolator(new DecelerateInterpolator());
            } else {
                // Hiding also hides the soft keyboard, so an input field does not stay active
                // behind headers that have moved away.
                hideSoftTouchKeyboard(null);

                // Moves the view up by its own bottom edge, so a view whose bottom is at 312 px
                // ends fully above the top of its parent at -312.
                final float translationY = -headerView.getBottom();
                headerView
                        .animate()
                        .translationY(translationY)
                        .setDuration(HEADER_VIEWS_ANIMATION_DURATION_MILLIS)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }

        onHeadersVisibilityChanged(show);
    }

    /**
     * Hook for subclasses, called after each real visibility change; the base version does
     * nothing.
     */
    protected void onHeadersVisibilityChanged(boolean areHeadersVisible) {
    }

    /**
     * Every start method tags the intent with this class's name, so the started activity can use
     * isLaunchedFrom.
     */
    @Override
    public void startActivity(Intent intent) {
        appendLaunchedFromExtra(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        appendLaunchedFromExtra(intent);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * A null array is passed on to super unchanged.
     */
    @Override
    public void startActivities(Intent[] intents) {
        if (intents != null) {
            for (Intent intent : intents) {
                appendLaunchedFromExtra(intent);
            }
        }
        super.startActivities(intents);
    }

    /**
     * A new progress dialog is shown only when none is held or the held one is no longer the
     * dialog manager's current one, so repeated calls do not stack dialogs.
     */
    public void showWaitingDialog(boolean isCancelable) {
        IDialogManager dialogManager = getDialogManager();
        if (mWaitingDialog == null || !dialogManager.isCurrentDialog(mWaitingDialog)) {
            mWaitingDialog = getDialogManager().showProgress(getString(R.string.dialog_wait_title),
                    getString(R.string.dialog_wait_text), -1, null, isCancelable);
        }
    }

    public void showWaitingDialog() {
        showWaitingDialog(false);
    }

    /**
     * Dismisses only when the current dialog is still our waiting dialog, so another dialog shown
     * later is left alone.
     */
    public void dismissWaitingDialog() {
        IDialogManager dialogManager = getDialogManager();
        if (mWaitingDialog != null && dialogManager.isCurrentDialog(mWaitingDialog)) {
            dialogManager.dismissDialog();
        }
    }

    protected void showGenericErrorToast() {
        Toast.makeText(getApplicationContext(), R.string.common_general_error, Toast.LENGTH_LONG).show();
    }

    /**
     * For callers on worker threads, since the toast must be created on the UI thread.
     */
    protected void showGenericErrorToastOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showGenericErrorToast();
            }
        });
    }

    /**
     * At most one overlay is shown at a time: the call is ignored while any tracked overlay is
     * showing.
     */
    public final void showTutorialOverlay(Tutorial tutorial, View targetView, int highlightRadius, TutorialOverlayListener listener) {
        if (isShowingTutorialOverlay()) {
            return;
        }
        if (mTutorialOverlays == null) {
            mTutorialOverlays = new ArrayList<>();
        }
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
        }
        float[] hsv = new float[3];
        Color.colorToHSV(getPrimaryColor(), hsv);
        int backgroundColor;
        // These are HSV checks on the exact bounds. A color with a brightness of exactly 1 takes
        // the default only when it is also unsaturated, that is white.
        if (hsv[2] == 0f || hsv[1] == 0f) {
            // black or white or grey color, show the tutorial on the default primary color background
            backgroundColor = ContextCompat.getColor(this, R.color.color_primary);
        } else {
            backgroundColor = getPrimaryDarkColor();
        }
        // Every returned overlay is tracked so back presses and onDestroy can remove it.
        TutorialOverlay tutorialOverlay = mTutorialOverlayProvider.showTutorialOverlay(tutorial, targetView, this, backgroundColor, -1, -1, highlightRadius, listener);
        mTutorialOverlays.add(tutorialOverlay);
    }

    public final void showTutorialOverlay(Tutorial tutorial, View targetView, TutorialOverlayListener listener) {
        showTutorialOverlay(tutorial, targetView, 0, listener);
    }

    /**
     * Removes all the tutorial overlays
     *
     * @param destroy    If the tutorial should be destroyed, for future usage. Set to true when the Fragment/Activity
     *                   is destroyed.
     * @return True if the last removed overlay was dismissed (and destroyed, if requested)
     */
    public final boolean removeTutorialOverlays(boolean destroy) {
        // Every tracked overlay is dismissed and dropped from the list, whatever the result.
        boolean setTutorialResultInterrupted = false;
        if (mTutorialOverlays != null) {
            TutorialOverlay lastClosedOverlay = null;
            for (ListIterator<TutorialOverlay> iterator = mTutorialOverlays.listIterator(); iterator.hasNext(); ) {
                lastClosedOverlay = iterator.next();
                boolean tutorialDismissed = lastClosedOverlay.dismiss();
                // Only the last overlay decides the result. With two overlays whose dismiss calls
                // return true and then false, the method returns false.
                if (!tutorialDismissed || destroy && !lastClosedOverlay.destroy()) {
                    lastClosedOverlay = null;
                }
                iterator.remove();
            }
            if (lastClosedOverlay != null) {
                setTutorialResultInterrupted = true;
            }
        }
        return setTutorialResultInterrupted;
    }

    protected boolean shouldApplyPrimaryColorToAppBar() {
        return true;
    }

    /**
     * True when at least one tracked overlay still reports that it is showing; false when none was
     * ever created.
     */
    public final boolean isShowingTutorialOverlay() {
        boolean isShowingTutorialOverlay = false;
        if (mTutorialOverlays != null && !mTutorialOverlays.isEmpty()) {
            for (TutorialOverlay tutorialOverlay : mTutorialOverlays) {
                if (tutorialOverlay.isShowing()) {
                    isShowingTutorialOverlay = true;
                    break;
                }
            }
        }
        return isShowingTutorialOverlay;
    }

    /**
     * Delegates to the provider's display count tracker, creating the provider first if needed.
     */
    public final boolean wasTutorialDisplayed(Tutorial tutorial) {
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
        }
        return mTutorialOverlayProvider.getTutorialDisplayCountTracker().wasDisplayed(tutorial);
    }

    public final boolean shouldDisplayTutorial(Tutorial tutorial) {
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
        }
        return mTutorialOverlayProvider.getTutorialDisplayCountTracker().shouldDisplay(tutorial);
    }

    @Override
    public final void appendLaunchedFromExtra(Intent intent) {
        intent.putExtra(KEY_ACTIVITY_LAUNCHED_FROM, getClass().getName());
    }

    @Override
    public final String getLaunchedFromActivityName() {
        return getIntent().getStringExtra(KEY_ACTIVITY_LAUNCHED_FROM);
    }

    @Override
    public boolean isLaunchedFrom(Class<? extends Activity> activityClass) {
        // A null class gives false, and so does an intent without the extra.
        return activityClass != null && activityClass.getName().equals(getLaunchedFromActivityName());
    }

    protected boolean isVisible() {
        return mIsVisible;
    }

    /**
     * @return The {@link NavigationItem} corresponding to the current Activity,
     * used to highlight the item when the Navigation Drawer opens
     */
    protected NavigationItem getNavigationItem(){
        return null;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public NavigationDrawerFragment getNavigationDrawerFragment(){
        return mNavigationDrawerFragment;
    }

    /**
     * Override to return true, if you want to display the hamburger icon for the navigation drawer.
     * Otherwise, consider overriding {@link #onSupportNavigateUp()} and add custom home button logic.
     */
    protected boolean shouldShowDrawerToggle(){
        return false;
    }

    /**
     * Override to return false, if you don't want to display the navigation drawer.
     */
    protected boolean shouldShowNavigationDrawer() {
        return true;
    }

    protected ActionBarDrawerToggle getdrawDrawerToggle(){
        return mDrawerToggle;
    }


    /**
     * True whenever onCreate received a saved state bundle.
     */
    public boolean isRecreatedAfterConfigChange() {
        return mRecreatedAfterConfigChange;
    }

    /**
     * Fragments may consume key-up events before the default handling; the first one that returns
     * true stops the loop.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        List<AbstractFragment> fragmentList = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragmentList) {
            if(fragment.onKeyUp(keyCode, event))
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Wrapper class for header views that will be shown/hidden when the main scrollable view is scrolled.
     * A "header view" can be for example a {@link ActionBar} or a ViewPager tabs container.
     */
    private final static class HeaderViewEntry {

        private final View mView;

        /**
         * If the view height affects the total header view height; for example not for the status bar,
         * but the action bar and the others do
         */
        private final boolean mCountHeight;

        private HeaderViewEntry(View view, boolean countHeight) {
            mView = view;
            mCountHeight = countHeight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HeaderViewEntry that = (HeaderViewEntry) o;

            // True when both views are null or they are equal views.
            return !(mView != null ? !mView.equals(that.mView) : that.mView != null);

        }

        @Override
        public int hashCode() {
            return mView != null ? mView.hashCode() : 0;
        }

        public boolean shouldCountHeight() {
            return mCountHeight;
        }

        public View getView() {
            return mView;
        }
    }
}

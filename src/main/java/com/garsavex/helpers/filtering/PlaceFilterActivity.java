/*
 * Hosts the place-filter pages in a ViewPager, one page per distinct fragment class derived from
 * the requested filter sections, and returns the user's choice to the caller. Initial, whitelisted
 * and default options come from the intent extras or saved state, and are handed to every page
 * presenter before the adapter is set. When the user taps done, each presenter adds its enabled
 * options to one builder, and the result is returned in the result intent and optionally written
 * to a per-guide file. A reset may need default options first; these load in the background and
 * arrive through an EventBus event. Static helpers start the activity after a background check,
 * read the result, and load, save or delete persisted options.
 */
package com.garsavex.helpers.filtering;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.LoadPlaceFilterOptionsTask;
import com.garsavex.activities.fragments.PlaceFilterOptionsLoadedEvent;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroupLabel;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.PlaceList;
import com.garsavex.view.SlidingTabLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Displays all necessary screens for place filtering: the category one, the distance one, trip ones.
 * Multiple screens are presented inside a {@link android.support.v4.view.ViewPager}.
 *
 */
public class PlaceFilterActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, PlaceFilterPresenterTitleChangeListener {

    private static final String KEY_PLACE_FILTER_OPTIONS = "KEY_PLACE_FILTER_OPTIONS";
    private static final String KEY_PLACE_FILTER_OPTIONS_WHITELISTED = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
    /**
     * This one key serves twice: as the saved-state entry for the options being edited, and as the
     * result-intent extra that getResult reads.
     */
    private static final String KEY_RESULT_PLACE_FILTER_OPTIONS = "KEY_RESULT_FILTER_OPTIONS";
    private static final String KEY_PLACE_FILTER_SCREEN_CONFIG = "KEY_PLACE_FILTER_SCREEN_CONFIG";
    private static final String KEY_DEFAULT_PLACE_FILTER_OPTIONS = "KEY_DEFAULT_PLACE_FILTER_OPTIONS";
    /**
     * Whether the subcategory filter screen replaces the category filter screen.
     */
    private static final String KEY_SKIP_CATEGORY_FILTER_TAB = "KEY_SKIP_CATEGORY_FILTER_TAB";
    private static final String KEY_SOURCE_LABEL = "KEY_SOURCE_LABEL";

    private static final String SAVED_OPTIONS_DIR_NAME = "SAVED_PLACE_FILTER_OPTIONS";
    /**
     * Saved files live in a directory with this name, and each file is named by this prefix plus
     * the guide id. For guide 12 that gives
     * SAVED_PLACE_FILTER_OPTIONS/SAVED_PLACE_FILTER_OPTIONS_12.
     */
    private static final String SAVED_OPTIONS_FILE_NAME = SAVED_OPTIONS_DIR_NAME + '_';

    private ViewPager pager;
    /**
     * Loaded from arguments or stored instance state.
     */
    private PlaceFilterOptions currentOptions;
    /**
     * Loaded from arguments.
     */
    private PlaceFilterOptions originalOptions;
    /**
     * This is the default filter options, which will be applied when user chooses to reset all options.
     */
    private PlaceFilterOptions defaultOptions;
    /**
     * These options will be used for defining which options are allowed and selectable in the UI.
     */
    private PlaceFilterOptions optionsWhitelist;
    /**
     * The page fragments; fragments restored by the fragment manager are reused.
     */
    private List<FilterOptionsPresenter> mFilterOptionsPresenters;
    /**
     * Comes from saved state if there is any, otherwise from the extras. Its requestedSections
     * decide which pages exist and in what order.
     */
    private PlaceFilterConfig config;
    /**
     * Read only from the extras. It chooses the page class for the location and facility sections,
     * both in getFragmentClass and in the analytics screen name.
     */
    private boolean skipCategoryFilterTab;
    private String sourceLabel;
    private SlidingTabLayout tabBar;
    /**
     * Set when reset is pressed before the default options have loaded. onEventMainThread clears
     * it and performs the pending reset once the defaults arrive.
     */
    private boolean resetOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getFilterOptionsPresenters, which reads config, the options and the
        // whitelist that this call fills in.
        parseArguments(savedInstanceState);
        setContentView(R.layout.activity_place_filter_groups);
        ViewGroup navigationContainer = (ViewGroup) findViewById(R.id.navigation_container);
        registerHeaderView(navigationContainer, true);
        registerHeaderView(findViewById(R.id.FilterGroupsActivity_ShadowCompat), false);
        // Every later step hangs the toolbar and tab strip off this container, so the activity
        // fails immediately if the layout lacks it.
        if (navigationContainer == null) {
            throw new IllegalStateException("Navigation container must not be null!");
        }
        navigationContainer.setBackgroundColor(getPrimaryColor());
        Toolbar appBar = (Toolbar) navigationContainer.findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(appBar);

        setTitle(R.string.action_filter);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        mFilterOptionsPresenters = getFilterOptionsPresenters();
        // A limit equal to the page count keeps every page fragment alive while the user swipes
        // between tabs.
        pager.setOffscreenPageLimit(mFilterOptionsPresenters.size());
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        tabBar = (SlidingTabLayout) navigationContainer.findViewById(R.id.garsavex_TabStrip);
        if (tabBar != null) {
            tabBar.setCustomTabView(R.layout.tab, R.id.Tab_Title);
            tabBar.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(),
                    R.color.tab_bar_tab_selection_indicator));
            tabBar.setDistributeEvenly(true);
            // Page-change callbacks reach this activity through the tab strip. Without a tab
            // strip, onPageSelected runs only from onResumeFragments.
            tabBar.setOnPageChangeListener(this);
            tabBar.setViewPager(pager);
        }

        final FloatingActionButton fabDone = (FloatingActionButton) findViewById(R.id.done);
        if (fabDone != null) {
            fabDone.setVisibility(View.GONE);
            fabDone.setOnClickListener(this);
            // Show the FAB a little later.
            fabDone.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable fires 1000 ms later, possibly after the activity was torn down.
                    // Checking the fragment manager avoids animating a dead screen.
                    if (!getSupportFragmentManager().isDestroyed()) {
                        animateShowFab(fabDone);
                    }
                }
            }, 1000);
        }
        // Posted so the selection happens after the adapter has attached its fragments.
        pager.post(new Runnable() {
            @Override
            public void run() {
                // Select the first page after fragments loaded.
                pager.setCurrentItem(0);
            }
        });
        // Receives PlaceFilterOptionsLoadedEvent for the reset flow. Paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setPrimaryColor(int color) {
        // Keeps the toolbar background in step with the primary color set through the base class.
        ViewGroup navigationContainer = (ViewGroup) findViewById(R.id.navigation_container);
        if (navigationContainer != null) {
            navigationContainer.setBackgroundColor(color);
        }
        super.setPrimaryColor(color);
    }

    /**
     * Shows the fab which is initially hidden with a reveal animation.
     *
     * @param fab the floating action button which performs the main action
     */
    private void animateShowFab(final FloatingActionButton fab) {
        // The reveal needs the FAB's laid-out size, so it is started from the next pre-draw pass
        // after the button becomes visible at the end of this method.
        ViewTreeObserver viewTreeObserver = fab.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed on the first call so the reveal runs only once.
                    fab.getViewTreeObserver().removeOnPreDrawListener(this);
                    final Rect rect = new Rect();
                    fab.getGlobalVisibleRect(rect);
                    // The circle is centred in the button, with a radius of the larger side and a
                    // 300 ms duration. For a 56x56 button the centre is (28,28) and the radius is
                    // 56.
                    ViewHelper.createCircularRevealWithFadeFallback(fab, true,
                        rect.width() / 2, rect.height() / 2,
                        Math.max(rect.width(), rect.height()), 300).start();
                    // Returning false skips this frame, so the button does not flash fully drawn
                    // before the animation starts.
                    return false;
                }
            }
        );
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_reset, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset: {
                // Reset is ignored until every page reports its options loaded. Already-loaded
                // defaults apply at once; otherwise a waiting dialog shows while
                // LoadPlaceFilterOptionsTask fetches them.
                if (areAllOptionsLoaded()) {
                    if (defaultOptions != null) {
                        resetOptionsToDefault();
                    } else {
                        resetOptions = true;
                        showWaitingDialog();
                        // The default options are not loaded yet.
                        // Need to load them for the reset functionality.
                        new LoadPlaceFilterOptionsTask(this, getLanguage(), config, true).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // If the discard prompt is shown, up-navigation is treated as handled and the screen stays
        // open.
        return showWarningDialogIfNeeded() || super.onSupportNavigateUp();
    }

    @Override
    public void finish() {
        super.finish();
        // finish() is the single exit for done, discard and back, so every path gets the
        // slide-down transition.
        ActivityHelper.transitionSlideDown(this);
    }

    @Override
    public void onBackPressed() {
        if (!showWarningDialogIfNeeded()) {
            super.onBackPressed();
        }
    }

    /**
     * @return {@code true} if a warning dialog is shown to the user, {@code false} otherwise
     */
    private boolean showWarningDialogIfNeeded() {
        // Warns only when every page has loaded and the rebuilt options differ from the options
        // passed in. Otherwise the screen closes without asking.
        if (areAllOptionsLoaded() && !originalOptions.equals(newResultFilterOptions())) {
            // Prevent changing orientation during showing the dialog.
            ActivityHelper.lockOrientation(getActivity());
            // Only the positive button finishes the activity. Dismissing the dialog in any way
            // releases the orientation lock taken just above.
            getDialogManager().showPromptUser(null,
                getString(R.string.dialog_confirm_discard_message), null, getString(R.string.dialog_yes),
                getString(R.string.dialog_no), null
            ).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityHelper.unlockOrientation(PlaceFilterActivity.this.getActivity());
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                // Rebuilds the final options from all pages. When the config asks for persistence,
                // they are saved under config.guideId before the result is returned.
                currentOptions = newResultFilterOptions();
                if (config.persistChanges) {
                    saveOptions(config.guideId, currentOptions);
                }
                AnalyticsManager.getInstance().logPlaceFiltersApplied(sourceLabel);
                TwLog.i(getClass(), "Applied PlaceFilterOptions: " + currentOptions);
                setResult(RESULT_OK, newResultIntent(currentOptions));
                finish();
                break;
        }
    }

    /**
     * Returns one presenter per distinct fragment class. Fragments restored by the fragment
     * manager are reused, and missing ones are created with their no-argument constructor.
     */
    private List<FilterOptionsPresenter> getFilterOptionsPresenters() {
        // currentOptions is set only when restoring from saved state. On a first launch the pages
        // start from the options passed in.
        PlaceFilterOptions options = this.currentOptions == null ? this.originalOptions : this.currentOptions;
        // The LinkedHashSet removes duplicate classes but keeps section order. For example,
        // [LOCATION_TYPES, FACILITY_TYPES, DISTANCE] maps to two pages, category then distance,
        // because both type sections share one class.
        Set<Class<? extends AbstractFragment>> configuredTypesSet = new LinkedHashSet<>();
        for (PlaceFilterSection placeFilterSection : config.requestedSections) {
            configuredTypesSet.add(getFragmentClass(placeFilterSection, skipCategoryFilterTab));
        }
        List<Class<? extends AbstractFragment>> configuredTypesList = new ArrayList<>(configuredTypesSet);
        List<Fragment> restoredFragments = getSupportFragmentManager().getFragments();
        //noinspection ConstantConditions
        if (restoredFragments == null) {
            restoredFragments = Collections.emptyList();
        }
        List<AbstractFragment> pageFragments = new ArrayList<>(Collections.<AbstractFragment>nCopies(configuredTypesSet.size(), null));
        List<Integer> unRestoredIndices = new ArrayList<>();
        for (int i = 0, length = configuredTypesSet.size(); i < length; i++) {
            boolean isRestored = false;
            for (Fragment fragment : restoredFragments) {
                // A restored fragment matches only on its exact class, and the first match wins.
                if (fragment != null && fragment.getClass().equals(configuredTypesList.get(i))) {
                    pageFragments.set(i, (AbstractFragment) fragment);
                    isRestored = true;
                    break;
                }
            }
            if (!isRestored) {
                unRestoredIndices.add(i);
            }
        }
        for (Integer unRestoredIndex : unRestoredIndices) {
            try {
                pageFragments.set(unRestoredIndex, configuredTypesList.get(unRestoredIndex).newInstance());
            } catch (Exception e) {
                e.printStackTrace();
                // A page that cannot be instantiated makes the whole screen unusable, so the
                // failure is rethrown rather than leaving a null page.
                throw new RuntimeException(
                    "Unable to instantiate page fragment of class: " +
                        configuredTypesList.get(unRestoredIndex).getSimpleName() +
                        "\nAborting runtime", e);
            }
        }

        List<FilterOptionsPresenter> loaders = new ArrayList<>();
        for (AbstractFragment pageFragment : pageFragments) {
            if (pageFragment instanceof FilterOptionsPresenter) {
                FilterOptionsPresenter loader = (FilterOptionsPresenter) pageFragment;
                // Every page receives the same options, whitelist and config before the adapter
                // first asks for it.
                loader.setOptions(options);
                loader.setOptionsWhitelist(optionsWhitelist);
                loader.setFilterScreenConfig(config);
                loaders.add(loader);
            } else {
                // The rest of the activity casts pages to FilterOptionsPresenter, so any other
                // page type is rejected here.
                throw new IllegalStateException("The page fragment does not implement the FilterOptionsPresenter interface: " + pageFragment.getClass());
            }
        }
        return loaders;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, originalOptions);
        // Stores the options as currently edited on the pages, rebuilt from the presenters, so
        // they survive recreation.
        outState.putSerializable(KEY_RESULT_PLACE_FILTER_OPTIONS, newResultFilterOptions());
        outState.putSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS, defaultOptions);
        outState.putSerializable(KEY_PLACE_FILTER_SCREEN_CONFIG, config);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cleared so that onResumeFragments skips its work after destruction.
        pager = null;
        super.onDestroy();
    }

    private void parseArguments(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Saved state, when present, overrides the extras for current options, default options and
        // config. Source label, whitelist, skip flag and original options always come from the
        // extras. On a first launch the extras carry no result or default entry, so both start as
        // null.
        Bundle state = savedInstanceState != null ? savedInstanceState : extras;
        //noinspection ConstantConditions
        sourceLabel = extras.getString(KEY_SOURCE_LABEL);

        optionsWhitelist = (PlaceFilterOptions) extras.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELISTED);
        skipCategoryFilterTab = extras.getBoolean(KEY_SKIP_CATEGORY_FILTER_TAB);
        originalOptions = (PlaceFilterOptions) extras.getSerializable(KEY_PLACE_FILTER_OPTIONS);
        currentOptions = (PlaceFilterOptions) state.getSerializable(KEY_RESULT_PLACE_FILTER_OPTIONS);
        defaultOptions = (PlaceFilterOptions) state.getSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS);
        config = (PlaceFilterConfig) state.getSerializable(KEY_PLACE_FILTER_SCREEN_CONFIG);
    }

    private static Class<? extends AbstractFragment> getFragmentClass(
        PlaceFilterSection filterSection, boolean skipCategoryFilterTab) {
        switch (filterSection) {
            case LOCATION_TYPES:
            case FACILITY_TYPES:
                // Location and facility sections share one page, whose class depends on whether
                // the subcategory screen replaces the category screen.
                return skipCategoryFilterTab
                    ? SubcategoryFilterTabFragment.class : CategoryFilterTabFragment.class;
            case TRIPS:
                return TripFilterTabFragment.class;
            case DISTANCE:
                return DistanceFilterTabFragment.class;
            case SORTING:
                return SortFilterTabFragment.class;
            default:
                throw new IllegalArgumentException(
                    "No fragment class defined for PlaceFilterSection: " + filterSection);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Re-entering with page 0 already selected produces no selection callback, so it is
        // replayed here to restore headers, auto-hide and the analytics screen view.
        if (pager != null && pager.getCurrentItem() == 0
            && mFilterOptionsPresenters != null) {
            onPageSelected(0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Headers are shown again and auto-hide is rebound to the new page's scrollable view, if
        // it has one.
        showHeaders(true);
        FilterOptionsPresenter placeFilterParamsLoader = mFilterOptionsPresenters.get(position);
        View newMainScrollableView = ((AbstractFragment) placeFilterParamsLoader).getMainScrollableView();
        disableNavigationAutoHide();
        if (newMainScrollableView != null) {
            enableNavigationAutoHide(newMainScrollableView);
        }
        List<PlaceFilterSection> handledFilterSections = placeFilterParamsLoader.getHandledFilterSections();
        ScreenView screenView = null;
        // Any page that handles a type section counts as category or subcategory filtering. Other
        // pages are named after their first handled section, and an empty section list logs
        // nothing.
        if (handledFilterSections.contains(PlaceFilterSection.FACILITY_TYPES)
            || handledFilterSections.contains(PlaceFilterSection.LOCATION_TYPES)) {
            if (skipCategoryFilterTab) {
                screenView = StaticScreenView.PLACE_SUBCATEGORY_FILTERING;
            } else {
                screenView = StaticScreenView.PLACE_CATEGORY_FILTERING;
            }
        } else if (!handledFilterSections.isEmpty()) {
            PlaceFilterSection mainSection = handledFilterSections.get(0);
            switch (mainSection) {
                case TRIPS:
                    screenView = StaticScreenView.TRIP_FILTERING;
                    break;
                case DISTANCE:
                    screenView = StaticScreenView.DISTANCE_FILTERING;
                    break;
                case SORTING:
                    screenView = StaticScreenView.PLACE_SORTING;
                    break;
            }
        }
        if (screenView != null) {
            AnalyticsManager.getInstance().logScreenView(screenView, this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private Intent newResultIntent(PlaceFilterOptions options) {
        Intent result = new Intent();
        result.putExtra(KEY_RESULT_PLACE_FILTER_OPTIONS, options);
        return result;
    }

    private PlaceFilterOptions newResultFilterOptions() {
        // Each presenter adds its enabled options in page order to one shared builder, so the
        // result merges all pages.
        PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        for (FilterOptionsPresenter filterOptionsPresenter : mFilterOptionsPresenters) {
            filterOptionsPresenter.addEnabledOptions(builder);
        }
        return builder.build();
    }

    private boolean areAllOptionsLoaded() {
        // Returns true for an empty presenter list.
        for (FilterOptionsPresenter filterOptionsPresenter : mFilterOptionsPresenters) {
            if (!filterOptionsPresenter.areOptionsLoaded()) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
        // Events meant for other screens are ignored. Defaults are kept even when no reset is
        // pending, so a later reset applies at once.
        if (event.isFor(this)) {
            defaultOptions = event.defaultOptions;
            if (resetOptions) {
                resetOptions = false;
                dismissWaitingDialog();
                resetOptionsToDefault();
            }
        }
    }

    private void resetOptionsToDefault() {
        // The same default options object is handed to every presenter, replacing what the user
        // had selected.
        currentOptions = defaultOptions;
        for (FilterOptionsPresenter presenter : mFilterOptionsPresenters) {
            presenter.setOptions(defaultOptions);
        }
    }

    /**
     * Creates a new intent for starting this activity through startActivityForResult().
     *
     * @param config               the config that defines all screen settings
     * @param options              the options which will be preselected in the filter options
     * @param optionsWhitelist     the options which will be available to select in the filter
     * @param activityContext      the activity whose application context is used for the intent
     * @param skipCategoryFilterTab <code>true</code> if the subcategory filter screen should be used instead of the category filter screen,
     *                              which allows more directly selecting a subcategory in one selection step
     * @return the intent
     */
    private static Intent newIntent(
        PlaceFilterConfig config,
        PlaceFilterOptions options,
        PlaceFilterOptions optionsWhitelist,
        String sourceLabel,
        boolean skipCategoryFilterTab,
        int primaryColor,
        Activity activityContext) {
        // Built with the application context of the given activity.
        Intent intent = new Intent(activityContext.getApplicationContext(), PlaceFilterActivity.class);
        intent.putExtra(KEY_PLACE_FILTER_SCREEN_CONFIG, config);
        intent.putExtra(KEY_PLACE_FILTER_OPTIONS_WHITELISTED, optionsWhitelist);
        intent.putExtra(KEY_SOURCE_LABEL, sourceLabel);
        intent.putExtra(KEY_PLACE_FILTER_OPTIONS, options);
        intent.putExtra(KEY_SKIP_CATEGORY_FILTER_TAB, skipCategoryFilterTab);
        ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
        return intent;
    }

    /**
     * Starts the activity for result with specifying all required options.
     *
     * @param config           The description of how the UI should be configured (<b>What</b> should be shown on <b>which</b> screen and in what <b>order</b>?).
     * @param options          The initially selected options. Must not be <code>null</code>.
     * @param optionsWhitelist The options which will be available to select in the filter.
     * @param requestCode      Request code required by Android.
     * @param language         The language in which labels should be loaded.
     * @param primaryColor     The primary color to apply to the activity.
     * @param caller           The invoking fragment.
     */
    public static void show(
        final PlaceFilterConfig config,
        final PlaceFilterOptions options,
        final PlaceFilterOptions optionsWhitelist,
        final String sourceLabel,
        final Language language,
        final int primaryColor,
        final Fragment caller,
        final int requestCode) {
        // Whether the subcategory screen replaces the category screen is decided in the
        // background. The activity then starts in the consumer with that flag, using the caller
        // fragment for the result.
        Asyncer.doAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return SubcategoryFilterTabFragment.handlesCategoryOptions(config, optionsWhitelist, language);
            }
        }, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean skipCategoryFilterTab) {
                Intent intent = PlaceFilterActivity.newIntent(config, options, optionsWhitelist,
                    sourceLabel, skipCategoryFilterTab, primaryColor, caller.getActivity());
                caller.startActivityForResult(intent, requestCode);
                ActivityHelper.transitionSlideUp(caller.getActivity());
            }
        });
    }

    /**
     * Returns the result of the activity.
     *
     * @param resultIntent the intent provided by {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}
     * @return the result options or <code>null</code> if none are contained
     */
    public static PlaceFilterOptions getResult(Intent resultIntent) {
        // Reads the same key that newResultIntent writes.
        return (PlaceFilterOptions) resultIntent.getSerializableExtra(KEY_RESULT_PLACE_FILTER_OPTIONS);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static PlaceFilterOptions loadSavedOptions(int guideId) {
        // Builds the same path that saveOptions writes.
        File optionsDir = new File(StorageManager.getInstance().getInternalFilesDir(), SAVED_OPTIONS_DIR_NAME);
        File savedOptionsFile = new File(optionsDir, SAVED_OPTIONS_FILE_NAME + guideId);
        return (PlaceFilterOptions) FileHelper.loadObject(savedOptionsFile);
    }

    /**
     * Saves the provided options for the provided guide id so that
     * the options can be restored for future launches for this guide.
     */
    public static void saveOptions(int guideId, PlaceFilterOptions options) {
        File optionsDir = new File(StorageManager.getInstance().getInternalFilesDir(), SAVED_OPTIONS_DIR_NAME);
        // The directory is created only if it is missing. If creation fails, a warning is logged
        // and nothing is written.
        if (!optionsDir.exists() && !optionsDir.mkdirs()) {
            TwLog.w(PlaceFilterActivity.class, "Could not create directory for saved filter options!");
        } else {
            File savedOptionsFile = new File(optionsDir, SAVED_OPTIONS_FILE_NAME + guideId);
            FileHelper.writeObject(options, savedOptionsFile);
        }
    }

    /**
     * Deletes the saved options for the provided guide id.
     */
    public static void deleteSavedOptions(int guideId) {
        File optionsDir = new File(StorageManager.getInstance().getInternalFilesDir(), SAVED_OPTIONS_DIR_NAME);
        // The return value of delete is ignored, so a missing file is a silent no-op.
        File savedOptionsFile = new File(optionsDir, SAVED_OPTIONS_FILE_NAME + guideId);
        //noinspection ResultOfMethodCallIgnored
        savedOptionsFile.delete();
    }

    /**
     * Builds the default options directly from the databases. Each of the trip, location-type and
     * facility-type sets is queried only when its section is requested, and is an empty set
     * otherwise.
     */
    public static PlaceFilterOptions loadDefaultOptions(
            final PlaceFilterConfig config,
            final Language language) {
        // Start time for the nanosecond build duration logged after a successful build.
        long ts = System.nanoTime();
        PlaceFilterOptions filterOptions = null;
        PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        try {
            filterOptions = builder.
                    setTripFilterOptions(config.requestedSections.contains(PlaceFilterSection.TRIPS)
                            ? CollectionUtils.mapUniqueNotNull(
                            DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao().getAllOrdered(
                                    config.guideId,
                                    UserAccountManager.getInstance().getSignedInUserId()),
                            new Mapper<PlaceList, TripFilterOption>() {
                                @Override
                                public TripFilterOption apply(PlaceList placeList) {
                                    // A trip whose day ids fail to load is logged and mapped to
                                    // null instead of aborting the whole build.
                                    TripFilterOption filter = null;
                                    try {
                                        filter = new TripFilterOption(
                                                placeList.getPlaceListId(),
                                                placeList.isMyPinsList(),
                                                TripPlannerDataHelper.getPlaceListDayIds(placeList));
                                    } catch (SQLException e) {
                                        TwLog.e(getClass(),
                                                "Could not load trip days for trip " + placeList, e);
                                    }
                                    return filter;
                                }
                            })
                            : Collections.<TripFilterOption>emptySet()).
                    setLocationTypeFilterOptions(
                            config.requestedSections.contains(PlaceFilterSection.LOCATION_TYPES) ?
                                    CollectionUtils.mapUniqueNotNull(DBHelperFactory.getHelper(config.guideId,
                            DatabaseType.GUIDES).getLocationTypeDao().getTypesInPathForFiltering(
                            config.path, config.descendPath, config.guideId, language), new Mapper<LocationType, LocationTypeFilterOption>() {
                                            @Override
                                            public LocationTypeFilterOption apply(LocationType locationType) {
                                                return new LocationTypeFilterOption(locationType.getLocationTypeId());
                                            }
                                        }) : Collections.<LocationTypeFilterOption>emptySet()).
                    setFacilityTypeFilterOptions(config.requestedSections.contains(PlaceFilterSection.FACILITY_TYPES)
                                    ? CollectionUtils.mapUniqueNotNull(
                            DBHelperFactory.getHelper(config.guideId,
                            DatabaseType.FACILITIES).getFacilityTypeDao()
                                    .getNonEmptyTypesForGuide(config.guideId, language),
                                    new Mapper<FacilityType, FacilityTypeFilterOption>() {
                                        @Override
                                        public FacilityTypeFilterOption apply(FacilityType facilityType) {
                                            FacilityTypeFilterOption option = null;
                                            // Only facility types in the public-transport group
                                            // become default options; every other type maps to
                                            // null.
                                            if (facilityType.getFacilityGroupId() == FacilityTypeGroupLabel.PUBLIC_TRANSPORT.id) {
                                                option = new FacilityTypeFilterOption(facilityType.getTypeId());
                                            }
                                            return option;
                                        }
                                    })
                                    : Collections.<FacilityTypeFilterOption>emptySet()).
                    build();
            TwLog.i(PlaceFilterActivity.class, "Built default filter options in: " +
                    (System.nanoTime() - ts));
        } catch (SQLException e) {
            // Any SQLException from the queries is logged, and the method then returns null.
            TwLog.e(PlaceFilterActivity.class,
                    "Failed to load default place filter options!", e);
        }
        return filterOptions;
    }

    @Override
    public void onTitleChanged(@NotNull FilterOptionsPresenter presenter, @NotNull String title) {
        // Re-setup the tab bar so that it loads the updated page titles through
        // PagerAdapter.getPageTitle().
        tabBar.setViewPager(pager);
    }

    private final class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AbstractFragment getItem(final int i) {
            // Looks up the presenter whose class is the fragment class for the first section
            // handled by the presenter at position i. For example, at position 1 with pages
            // [category, distance], the DISTANCE section maps back to the distance page.
            return (AbstractFragment) CollectionUtils.find(mFilterOptionsPresenters,
                new Predicate<FilterOptionsPresenter>() {
                    @Override
                    public boolean apply(FilterOptionsPresenter filterOptionsPresenter) {
                        PlaceFilterSection section = mFilterOptionsPresenters.get(i).getHandledFilterSections().get(0);
                        return filterOptionsPresenter.getClass().equals(
                            getFragmentClass(section, skipCategoryFilterTab));
                    }
                });
        }

        @Override
        public int getCount() {
            // One page per presenter, matching the deduplicated fragment classes.
            return mFilterOptionsPresenters.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            AbstractFragment fragment = getItem(position);
            // Titles come from the page fragment itself, which lets onTitleChanged refresh them.
            return fragment.getTitle(getResources());
        }
    }
}

/*
 * Shows a guide chapter's children as a grid that can be narrowed by place filter options picked
 * in PlaceFilterActivity. Three option sets are kept: the defaults, the applied options and an
 * optional whitelist. parseArguments restores all three from saved state or arguments, and
 * onSaveInstanceState writes them back. When no defaults arrive that way,
 * LoadPlaceFilterOptionsTask loads them in the background and returns them on the EventBus, while
 * onLoadChildChapters polls for them on its loading thread and loads them itself if they are still
 * missing. A header, visible while the applied options differ from the defaults, lets the user
 * reopen the filter screen or reset, and every change of options restarts chapter loading.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.analytics.ScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.location.LocationManager;
import com.garsavex.models.FactType;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class FilteringSscGridFragment extends SscFragment {

    /**
     * Gives EventBus a separate subscriber object, so both the registration and the caller id
     * carried by loaded-options events belong to this proxy rather than to the fragment.
     */
    private static abstract class EventProxy<T> {
        public abstract void onEventMainThread(T event);
    }

    /**
     * Bundle key read from the arguments or from saved state, whichever parseArguments picks.
     */
    public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
    public static final String STATE_DEFAULT_PLACE_FILTER_OPTIONS = "STATE_DEFAULT_PLACE_FILTER_OPTIONS";
    /**
     * Matched in onActivityResult to recognise a result coming back from the filter screen.
     */
    static final int REQUEST_CODE_PLACE_FILTER = 1;
    public static final String STATE_PLACE_FILTER_OPTIONS = "STATE_PLACE_FILTER_OPTIONS";

    /**
     * Applied options. They are null until set from the arguments, from the loaded defaults or
     * from the filter screen result, and volatile because the loading thread reads them in
     * onLoadChildChapters.
     */
    private volatile PlaceFilterOptions mPlaceFilterOptions;
    /**
     * Null means the defaults are not known yet. Several checks below treat that as "no filter
     * applied".
     */
    private volatile PlaceFilterOptions mDefaultFilterOptions;
    private PlaceFilterOptions mPlaceFilterOptionsWhitelist;

    /**
     * Set when the filter menu item is tapped while the defaults still load. Whichever path
     * delivers the defaults then clears it and opens the filter screen.
     */
    private volatile boolean mWaitingForFilterOptions;
    /**
     * Polled by onLoadChildChapters, set when a load starts and cleared by
     * onPlaceFilterOptionsLoaded.
     */
    private volatile boolean mDefaultFilterOptionsLoadingInProgress;
    private EventProxy<PlaceFilterOptionsLoadedEvent> mEventProxy;

    private GuideUpdateHelper mUpdateHelper;
    private volatile boolean mIsVirtualChapter;

    private View mFilterOptionsAppliedHeader;

    public FilteringSscGridFragment() {
        super();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated against the content view for its layout params without attaching it, because
        // addFixedHeader places it. The overlay and its close button both route clicks to onClick.
        mFilterOptionsAppliedHeader = inflater.inflate(R.layout.ssc_filters_applied_header, (ViewGroup) mContentView,
                false);
        mFilterOptionsAppliedHeader.findViewById(R.id.filters_applied_overlay).setOnClickListener(this);
        mFilterOptionsAppliedHeader.findViewById(R.id.filters_applied_overlay_close).setOnClickListener(this);
        addFixedHeader(mFilterOptionsAppliedHeader);
        updateFilterOptionsAppliedHeader();

        // The callable returns true when the guide database holds no location path records for
        // this guide. The menu handlers call tryUpdate before filtering or searching.
        mUpdateHelper = new GuideUpdateHelper(getGuide(), (AbstractFragmentActivity) getActivity(),
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return !DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES)
                                .getLocationPathDao().hasRecords(getGuide().getGuideId());
                    }
                }, getString(R.string.outdated_guide_search_filter_warning),
                getString(R.string.data_mgmt_download_btn_update), getString(R.string.dialog_no_thanks), null, null,
                true, true);

        return mContentView;
    }

    protected void updateFilterOptionsAppliedHeader() {
        // Hidden when either option set is missing or when the applied options equal the defaults.
        // For example, options restored from saved state while the defaults are still null keep
        // the header hidden.
        mFilterOptionsAppliedHeader.setVisibility(mPlaceFilterOptions == null
                || mPlaceFilterOptions.equals(mDefaultFilterOptions)
                || mDefaultFilterOptions == null ? View.GONE : View.VISIBLE);

        // The margin is refreshed 100 ms later, and the refresh is skipped if the view has been
        // destroyed by then.
        mFilterOptionsAppliedHeader.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    updateFixedHeaderMargin();
                }
            }
        }, 100);
    }

    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);
        // Saved state takes precedence over the arguments, so options changed by the user survive
        // recreation. Both bundles use the same keys.
        Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();

        setDefaultFilterOptions((PlaceFilterOptions) source.getSerializable(STATE_DEFAULT_PLACE_FILTER_OPTIONS));
        setPlaceFilterOptions((PlaceFilterOptions) source.getSerializable(STATE_PLACE_FILTER_OPTIONS));
        setPlaceFilterOptionsWhitelist((PlaceFilterOptions) source.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST));

        // A background load starts only when no defaults were supplied. The proxy is registered
        // before the task runs, so the event it posts cannot arrive before a subscriber exists.
        if (mDefaultFilterOptions == null) {
            mEventProxy = new EventProxy<PlaceFilterOptionsLoadedEvent>() {

                public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {

                    // Ignores events posted by tasks of other callers by comparing caller ids.
                    if (event.isFor(mEventProxy)) {

                        // Skips the event if onLoadChildChapters has already loaded the defaults
                        // on its own thread.
                        if (mDefaultFilterOptions == null) {
                            onPlaceFilterOptionsLoaded(event.defaultOptions);

                            // The options are stored even after the view is gone, but the UI steps
                            // below need a live view.
                            if (isViewDestroyed()) {
                                return;
                            }

                            if (mWaitingForFilterOptions) {
                                setWaitingForFilterOptions(false);
                                showPlaceFilterActivity();
                            }

                            updateFilterOptionsAppliedHeader();
                        }
                    }
                }
            };
            EventBus.getDefault().register(mEventProxy);
            // Set before the task starts, so the menu handler defers opening the filter screen and
            // onLoadChildChapters, when filtering with defaults, waits instead of loading again.
            setDefaultFilterOptionsLoadingInProgress(true);
            // defaultOnly is true, so the posted event carries only defaults and no saved options.
            new LoadPlaceFilterOptionsTask(mEventProxy, getLanguage(), newPlaceFilterConfig(), true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.filters_applied_overlay:
                showPlaceFilterActivity();
                break;
            case R.id.filters_applied_overlay_close:
                // Resets to the defaults. The header refresh and reload run 250 ms later, and only
                // if the fragment still has its view and is attached.
                setPlaceFilterOptions(mDefaultFilterOptions);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed() && isAdded()) {
                            updateFilterOptionsAppliedHeader();
                            startChapterLoading(true);
                        }
                    }
                }, 250);

                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The setters are synchronized because both the main thread and the loading thread write these
     * fields.
     */
    protected final synchronized void setDefaultFilterOptions(PlaceFilterOptions options) {
        this.mDefaultFilterOptions = options;
    }

    protected final synchronized void setPlaceFilterOptions(PlaceFilterOptions options) {
        this.mPlaceFilterOptions = options;
    }

    protected synchronized void setDefaultFilterOptionsLoadingInProgress(boolean defaultFilterOptionsLoadingInProgress) {
        this.mDefaultFilterOptionsLoadingInProgress = defaultFilterOptionsLoadingInProgress;
    }

    protected final synchronized void setPlaceFilterOptionsWhitelist(PlaceFilterOptions options) {
        this.mPlaceFilterOptionsWhitelist = options;
    }

    public PlaceFilterOptions getPlaceFilterOptionsWhitelist() {
        return mPlaceFilterOptionsWhitelist;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys parseArguments reads, so a recreated fragment with known defaults
        // skips the background load.
        outState.putSerializable(STATE_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
        outState.putSerializable(STATE_DEFAULT_PLACE_FILTER_OPTIONS, mDefaultFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_poi_search, menu);
        MenuItem filterMenuItem = menu.findItem(R.id.action_filter);
        filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // When tryUpdate() returns true, the update prompt takes over. A tap while the
                // default options still load is remembered and opens the screen once they arrive.
                if (!mUpdateHelper.tryUpdate()) {
                    if (mDefaultFilterOptionsLoadingInProgress) {
                        setWaitingForFilterOptions(true);
                    } else {
                        setWaitingForFilterOptions(false);
                        showPlaceFilterActivity();
                    }
                }

                return true;
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case R.id.action_search:
                // When no update prompt takes over, opens the search screen with all three option
                // sets, so it starts from the same filter state.
                if (mUpdateHelper.tryUpdate()) {
                    result = true;
                } else {
                    startActivity(TopLevelGuidePoiSearchActivity.newIntent(getGuide(), getParentChapter(), getSscPath(),
                            mDefaultFilterOptions, mPlaceFilterOptions, mPlaceFilterOptionsWhitelist, null, null,
                            getActivity()));
                    result = true;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showPlaceFilterActivity() {
        ScreenView screen = getScreenView();
        // The screen name is lowercased, or null when there is no screen view. The chosen options
        // come back through onActivityResult under REQUEST_CODE_PLACE_FILTER.
        PlaceFilterActivity.show(newPlaceFilterConfig(), getPlaceFilterOptions(),
                getPlaceFilterOptionsWhitelist(), screen == null ? null : screen.getScreenName().toLowerCase(),
                        getGuide().getLanguage(), getPrimaryColor(), this, REQUEST_CODE_PLACE_FILTER);
    }

    protected final PlaceFilterOptions getPlaceFilterOptions() {
        return mPlaceFilterOptions;
    }

    /**
     * Expects to run off the main thread, because it sleeps while waiting and hands UI work to
     * runOnUiThread. It picks one of three sources: the unfiltered child chapters, an empty list,
     * or the filtered locations wrapped as chapters. Any SQLException yields an empty list.
     */
    @SuppressLint("UseSparseArrays")
    protected List<ServerSideChapter> onLoadChildChapters(boolean isInitialLoading, long limit, long offset) {

        List<ServerSideChapter> result;
        PlaceFilterConfig config = newPlaceFilterConfig();

        try {

            // wait for a pending default filter options load operation
            boolean filterForDefaultOptions = filterWithDefaultOptions();
            // Polls every 200 ms, but only when the subclass filters with default options and a
            // load is pending. Polling stops when the defaults arrive, the loading flag clears or
            // the view is destroyed. An interrupt is only logged, and polling continues.
            while (!isViewDestroyed() && mDefaultFilterOptionsLoadingInProgress && filterForDefaultOptions
                    && mDefaultFilterOptions == null) {
                try {
                    Thread.sleep(200);
                } catch (@SuppressWarnings("unused") InterruptedException e) {
                    TwLog.e(getClass(), "Could not wait for filter options to load!");
                }
            }
            // Reaching this point without defaults means the wait was skipped or cut short. The
            // defaults are then loaded on this thread, and the proxy's null check makes it ignore
            // the background task's later event.
            if (mDefaultFilterOptions == null) {

                // ensure that default filter options are loaded before continuing
                setDefaultFilterOptionsLoadingInProgress(true);
                onPlaceFilterOptionsLoaded(PlaceFilterActivity.loadDefaultOptions(config, getLanguage()));
                // Repeats the proxy's UI steps: refresh the header and open a filter screen the
                // user asked for in the meantime.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterOptionsAppliedHeader();

                        if (mWaitingForFilterOptions) {
                            setWaitingForFilterOptions(false);
                            showPlaceFilterActivity();
                        }
                    }
                });
            }

            // Because && binds tighter than ||, unfiltered children are used when no options are
            // set, or when the options equal the defaults and filterWithDefaultOptions is false.
            // For example, the default options with that hook returning true still go to the
            // database query.
            if (mPlaceFilterOptions == null ||
                    mPlaceFilterOptions.equals(mDefaultFilterOptions) &&
                            !filterWithDefaultOptions()) {
                result = getParentChapter().getChildChapters(limit, offset);
            } else if (mPlaceFilterOptions.locationTypeFilterOptions.isEmpty()) {
                result = Collections.emptyList();
            } else {
                // Filters by the selected location types within this chapter's path and orders by
                // the sort option's criterion and direction, using the last known device location.
                // The limit and offset page the query.
                List<GuideLocation> locations = DBHelperFactory
                        .getHelper(getGuide().getGuideId(), DatabaseType.GUIDES).getGuideLocationDao()
                        .getFilteredAndOrderedLocations(getGuide(), LocationManager.getInstance()
                                .getLastKnownLocation(), mPlaceFilterOptions.placeSortOption.criterion,
                                mPlaceFilterOptions.placeSortOption.ascending, mPlaceFilterOptions.locationTypeFilterOptions,
                                getSscPath(), config.descendPath, getQueryText(), false, limit, offset);

                result = CollectionUtils.map(locations, new Mapper<GuideLocation, ServerSideChapter>() {
                    public ServerSideChapter apply(GuideLocation source) {
                        return new ServerSideChapter(source);
                    }
                });
            }
        } catch (SQLException e) {
            result = Collections.emptyList();
        }

        return result;
    }

    @Override
    protected void onLoadingStarted(boolean isInitialLoading) {
        super.onLoadingStarted(isInitialLoading);
        // Only the initial load checks whether the parent chapter carries the virtual chapter
        // location type fact.
        if (isInitialLoading) {
            setIsVirtualChapter(getParentChapter().hasFact(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS));
        }
    }

    /**
     * Hook for subclasses. False here means that default options are shown as plain, unfiltered
     * children.
     */
    protected boolean filterWithDefaultOptions() {
        return false;
    }

    /**
     * Hook for subclasses that supply search text for the location query.
     */
    protected String getQueryText() {
        return "";
    }

    /**
     * Builds the config shared by the filter screen, the default options load and the query.
     * Changes are not persisted, the path is this chapter's, sub-paths are not descended, and only
     * the location type and sorting sections are requested.
     */
    protected PlaceFilterConfig newPlaceFilterConfig() {
        return new PlaceFilterConfig.Builder().setPersistChanges(false).setGuideId(getGuide().getGuideId())
                .setPath(getSscPath()).setDescendPath(false)
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING).build();
    }

    @Override
    protected boolean showBestSellerTours() {
        // These extras are hidden while a non-default filter is applied.
        return !areFilteringOptionsSelected();
    }

    @Override
    protected boolean showAccommodationBookingForm() {
        return !areFilteringOptionsSelected();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled filter screen leaves the applied options unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PLACE_FILTER:
                    setPlaceFilterOptions(PlaceFilterActivity.getResult(data));

                    updateFilterOptionsAppliedHeader();
                    startChapterLoading(true);
                    break;
                default:
                    break;
            }
        }
    }

    private synchronized void setWaitingForFilterOptions(boolean waitingForFilterOptions) {
        this.mWaitingForFilterOptions = waitingForFilterOptions;
    }

    /**
     * Called from the proxy on the main thread and from the loading thread. When nothing is
     * applied yet, the defaults become the applied options, so areFilteringOptionsSelected reports
     * false.
     */
    protected synchronized void onPlaceFilterOptionsLoaded(PlaceFilterOptions defaultFilterOptions) {
        mDefaultFilterOptionsLoadingInProgress = false;
        setDefaultFilterOptions(defaultFilterOptions);

        if (mPlaceFilterOptions == null) {
            setPlaceFilterOptions(mDefaultFilterOptions);
        }
    }

    protected synchronized void setIsVirtualChapter(boolean isVirtualChapter) {
        this.mIsVirtualChapter = isVirtualChapter;
    }

    public final boolean isVirtualChapter() {
        return mIsVirtualChapter;
    }

    protected boolean areFilteringOptionsSelected() {
        return mPlaceFilterOptions != null && !mPlaceFilterOptions.equals(mDefaultFilterOptions);
    }

    @Override
    public void onDestroy() {
        // Removes the proxy registered in parseArguments, so the bus no longer delivers events to
        // this fragment.
        EventBus bus = EventBus.getDefault();

        if (bus.isRegistered(mEventProxy)) {
            bus.unregister(mEventProxy);
        }

        super.onDestroy();
    }
}

/*
 * Drives the map upgrade flow. A static background check picks a pending upgrade path, then
 * launches the upgrade activity, warns the user while offline, or clears the pending state. The
 * fragment shows an intro slide with a slowly zooming map only for a provider change, then a list
 * of server-side map entries for the upgradeable location ids. Upgrade downloads the checked
 * entries one at a time through the download service, and each finished MAP_DOWNLOAD_INSTALL event
 * starts the next. The waiting dialog stays up until the map view is ready or the entry fetch has
 * finished, depending on the path.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapUpgradeActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.adapters.MapUpgradeListAdapter;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.map.provider.skobbler.SkobblerMapProvider;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.network.api.AvailableMapsResponse;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapUpgradeFragment extends AbstractFragment implements BestAvailableLocationListener, MapProvider.MapProviderInitializationListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnDismissListener, MapProvider.MapViewEventListener {

    /**
     * Guide/location id left out of the OSM upgrade, both when collecting upgradeable ids and when
     * checking for old maps.
     */
    private static final int USA_LOCATION_ID = 675;

    /**
     * Delay in milliseconds, passed to postDelayed, between centering the fresh map view and
     * starting the slow zoom.
     */
    private static final int MAP_ZOOM_DELAY = 1500;

    private ViewGroup mMapContainer;

    private ViewGroup mSlide1Container;

    private ViewGroup mSlide2Container;

    private TextView mSlide2TotalDownloadSize;

    private TextView mSlide2UpgradeProgress;

    private TextView mSlide2SuccessfulMessage;

    private ListView mUpgradeableEntriesListView;

    private Button mPreviousButton;

    private Button mNextButton;

    private Button mCloseButton;

    private Button mUpgradeButton;

    private TextView mListItemCount;

    /**
     * Server-side entries whose location id matches a requested id. The fetcher fills it on a
     * background thread and onPostExecute reads it; being a set, equal entries are kept once.
     */
    private Set<LocationMapEntry> mUpgradeableEntries;

    /**
     * Computed once in onCreateView from the current path. When empty, no fetch starts and the
     * intro slide offers only Close.
     */
    private Set<Integer> mUpgradeableLocationIds;

    private MapUpgradeListAdapter mAdapter;

    private MapProvider mMapProvider;

    private UserSharedPreferences mPreferences;

    private MapUpgradePath mCurrentUpgradePath;

    /**
     * Sum of the file sizes of the entries last passed to updateTotalDownloadSize; reset on every
     * call.
     */
    private long mTotalSelectedSize;

    /**
     * Number of checked entries when Upgrade was pressed; the denominator in the progress text.
     */
    private int mTotalItemsToUpgrade;

    /**
     * One-based position of the entry being downloaded. upgrade() increments it before writing the
     * text, so the first of three entries shows 1 of 3.
     */
    private int mCurrentUpgradeItem;

    /**
     * 0 is the intro slide and 1 the selection slide; only Next and Previous change it after
     * onCreateView.
     */
    private int mCurrentSlideIndex;

    private ZoomToTargetSlow mZoomInToTargetSlow;

    private Handler mHandler;

    /**
     * Version held in preferences before onCreateView overwrites it with the max version; used to
     * purge the old files after a Skobbler-to-Skobbler upgrade.
     */
    private String mSkobblerOldVersion;

    private String mSkobblerMaxVersion;

    /**
     * True while the fetcher runs; onMapProviderInitialized checks it to decide whether the
     * waiting dialog may close.
     */
    private boolean mIsFetchingAvailableEntries;

    private BatchAvailableMapEntriesFetcher mAvailableMapsFetcher;

    /**
     * Pending upgrade path stored in preferences. Only OSM_TO_SKOBBLER is a provider change, which
     * selects the title, the intro slide and the map display.
     */
    public enum MapUpgradePath {

        OSM_TO_SKOBBLER(true),

        SKOBBLER_TO_SKOBBLER(false);

        private MapUpgradePath(boolean isProviderChange) {
            mIsProviderChange = isProviderChange;
        }

        boolean mIsProviderChange;

        public boolean isProviderChange() {
            return mIsProviderChange;
        }
    }

    /**
     * Runs the check on the thread pool executor rather than the default serial one, so it does
     * not queue behind other AsyncTasks.
     */
    public static void checkForMapsUpgrade(MainActivity mainActivity) {
        // Ensure that DB access and all heavy stuff is executed in background
        new CheckForUpgradeTask(mainActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private static final class CheckForUpgradeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly, so a pending check does not keep the activity alive.
         */
        private final WeakReference<AbstractFragmentActivity> activityReference;

        private CheckForUpgradeTask(AbstractFragmentActivity activity) {
            this.activityReference = new WeakReference<AbstractFragmentActivity>(activity);
        }

        /**
         * If the server lists versions but not the app's max version, shows a critical info and
         * changes nothing. Otherwise it derives the path: no stored version after the first
         * startup gives OSM_TO_SKOBBLER; a stored version unequal to max gives
         * SKOBBLER_TO_SKOBBLER; else the stored path stays. A null path records max as current. A
         * non-null path deletes old map data once per version, then starts the wizard, clears the
         * path, or warns offline.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            final AbstractFragmentActivity activity = activityReference.get();

            Context applicationContext = activity.getApplicationContext();

            if (SingleGuideAppUtils.isNonValueSingleGuideApp(applicationContext)) {
                // In general: No maps upgrade in single guide apps
                return null;
            }

            AppState appState = (AppState) activity.getApplication();
            String maxSkobblerVersion = applicationContext.getString(R.string.skobbler_max_version);

            UserSharedPreferences preferences = UserSharedPreferences.get();
            MapUpgradePath upgradePath = preferences.getCurrentMapsUpgradePath();
            String skobblerCurrentVersion = preferences.getSkobblerCurrentVersion();

            ServerConfig serverConfig = appState.getServerConfig();
            boolean isConnected = NetworkManagerInterface.Status.CONNECTED.equals(activity.getNetworkManager().getStatus());

            // Without a server config the list is empty, so the availability check below is
            // skipped and offline starts still reach the path logic.
            List<String> skobblerAvailableVersions;
            if (serverConfig != null) {
                skobblerAvailableVersions = serverConfig.getSkobblerAvailableVersions();
            } else {
                skobblerAvailableVersions = new ArrayList<String>();
            }

            // Example: the server lists versions A and B but the app needs C, so only the critical
            // dialog appears. An empty list always goes on to the else branch.
            if (!skobblerAvailableVersions.isEmpty() && !skobblerAvailableVersions.contains(maxSkobblerVersion)) {
                // Scenario: Required Skobbler version not available on the server
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getDialogManager().showInfo(
                                activity.getString(R.string.map_upgrade_offline_warning_skobbler_to_skobbler_critical));
                    }
                });
            } else {
                // A first startup with no stored version is not treated as OSM; then the stored
                // path, possibly null, is kept.
                if (skobblerCurrentVersion == null && !preferences.isFirstStartup()) {
                    // Scenario: OSM-to-Skobbler upgrade
                    upgradePath = MapUpgradePath.OSM_TO_SKOBBLER;
                } else if (skobblerCurrentVersion != null && !maxSkobblerVersion.equals(skobblerCurrentVersion)) {
                    // Scenario: Skobbler-to-Skobbler upgrade
                    upgradePath = MapUpgradePath.SKOBBLER_TO_SKOBBLER;
                }

                // Stored before hasOldMaps runs, because hasOldMaps reads the path from
                // preferences and switches on it.
                preferences.setCurrentMapsUpgradePath(upgradePath);

                // No upgrade pending: storing max as current makes the version comparison match on
                // later starts.
                if (upgradePath == null) {
                    preferences.setSkobblerCurrentVersion(maxSkobblerVersion);
                } else {
                    // The flag is keyed by the max version, so the deletion runs at most once per
                    // version, whatever happens to the wizard.
                    if (!preferences.deletedOldMapFiles(maxSkobblerVersion)) {
                        // Delete old map data once per version
                        MapProvider mapProvider = MapProviderFactory.getMapProvider(applicationContext);
                        // Only a provider that is not yet initialized deletes its data. The flag
                        // is set either way, so an initialized provider skips deletion for this
                        // version.
                        if (mapProvider != null && !mapProvider.isInitialized()) {
                            // Give that MapProvider a chance to delete its data if it wants
                            mapProvider.deleteAllMapData();
                            TwLog.i(MapUpgradeFragment.class, "Deleted outdated map data from " + mapProvider.getClass().getSimpleName());
                        }
                        preferences.setDeletedOldMapFiles(maxSkobblerVersion);
                    }

                    boolean hasOldMaps = hasOldMaps(applicationContext);
                    // The wizard is never relaunched for a version it was shown for. The path is
                    // cleared only once no old maps remain, so a partly finished upgrade stays
                    // pending.
                    if (preferences.mapVersionUpgradeWizardShown(maxSkobblerVersion)) {
                        if (!hasOldMaps) {
                            // Mark as non-pending upgrade
                            preferences.setCurrentMapsUpgradePath(null);
                        }
                    } else if (isConnected && hasOldMaps) {
                        // Start upgrade wizard
                        updateMapGuideMappingsForExistingGuides(applicationContext);
                        // The guide-mapping refresh above runs as its own task and is not awaited
                        // before the wizard activity starts.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.startActivity(new Intent(activity, MapUpgradeActivity.class));
                            }
                        });
                    } else if (!isConnected && hasOldMaps) {
                        // Show dialog explaining this offline problem
                        final String messageText;
                        // Offline on the OSM path, the version is set to max now, so later starts
                        // no longer derive OSM_TO_SKOBBLER from a missing version. The Skobbler
                        // path leaves the version alone, so the version mismatch is found again on
                        // the next start.
                        if (MapUpgradePath.OSM_TO_SKOBBLER.equals(upgradePath)) {
                            messageText = activity.getString(R.string.map_upgrade_offline_warning_osm_to_skobbler);
                            preferences.setSkobblerCurrentVersion(maxSkobblerVersion);
                        } else {
                            messageText = activity.getString(R.string.map_upgrade_offline_warning_skobbler_to_skobbler);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.getDialogManager().showInfo(messageText);
                            }
                        });
                    }
                }
            }

            return null;
        }
    }
	
	/*
	 * Life Cycle
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view lookup below reads mContentView, so it has to be available after this call.
        super.onCreateView(inflater, container, savedInstanceState);

        mHandler = new Handler();
        mZoomInToTargetSlow = new ZoomToTargetSlow();
        mPreferences = UserSharedPreferences.get();
        // The path comes from preferences and is dereferenced directly, so it has to be non-null
        // whenever this fragment is shown.
        mCurrentUpgradePath = mPreferences.getCurrentMapsUpgradePath();
        int titleResId = mCurrentUpgradePath.isProviderChange()
                ? R.string.map_upgrade_fragment_slide_1_title
                : R.string.map_upgrade_fragment_slide_2_title;
        setTitle(titleResId);
        mUpgradeableLocationIds = getUpgradeableLocationIds(mCurrentUpgradePath);
        mUpgradeableEntries = new HashSet<LocationMapEntry>();
        // Read before the preference is overwritten with the max version below; otherwise the old
        // version would be lost for purging.
        mSkobblerOldVersion = mPreferences.getSkobblerCurrentVersion();
        mSkobblerMaxVersion = getString(R.string.skobbler_max_version);
        mTotalSelectedSize = 0;
        mCurrentSlideIndex = 0;

        mMapContainer = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_MapContainer);
        mSlide1Container = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_Slide1);
        mSlide2Container = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2);
        mSlide2TotalDownloadSize = (TextView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_Total_Size);
        mSlide2UpgradeProgress = (TextView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_UpgradeProgress);
        mSlide2SuccessfulMessage = (TextView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_SuccessfulMessage);
        mUpgradeableEntriesListView = (ListView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_MapSelectionList);
        mPreviousButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Previous);
        mPreviousButton.setOnClickListener(this);
        mNextButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Next);
        mNextButton.setOnClickListener(this);
        mUpgradeButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Upgrade);
        mUpgradeButton.setOnClickListener(this);
        mCloseButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Close);
        mCloseButton.setOnClickListener(this);
        mListItemCount = (TextView) mContentView.findViewById(R.id.AbstractListActivity__ItemCount);

        mAdapter = new MapUpgradeListAdapter(getActivity());
        mAdapter.setItemsCheckable(true);
        // Every entry starts checked, so Upgrade downloads all listed entries unless the user
        // unchecks some.
        mAdapter.setAllItemsPrechecked(true);
        mAdapter.setListView(mUpgradeableEntriesListView);
        mAdapter.setOnCheckedChangeListener(this);

        // Written as soon as the wizard opens; the pending path in preferences is cleared only
        // when the upgrade completes.
        mPreferences.setSkobblerCurrentVersion(mSkobblerMaxVersion);

        mMapProvider = MapProviderFactory.getMapProvider(getApplicationContext());

        // A Skobbler-only upgrade starts on the selection slide. A provider change starts on the
        // intro unless the wizard was shown before, and only then listens for map view events.
        if (!mCurrentUpgradePath.isProviderChange()) {
            mCurrentSlideIndex = 1;
        } else {
            if (mPreferences.mapVersionUpgradeWizardShown(mSkobblerMaxVersion)) {
                // Show second slide if the upgrade wizard was already shown before
                mCurrentSlideIndex = 1;
            }
            mMapProvider.setMapViewEventListener(this);
        }

        // With no ids, mIsFetchingAvailableEntries stays false, so the waiting dialog depends only
        // on the map provider.
        if (!mUpgradeableLocationIds.isEmpty()) {
            mIsFetchingAvailableEntries = true;
            mAvailableMapsFetcher = new BatchAvailableMapEntriesFetcher();
            mAvailableMapsFetcher.execute();
        }

        onSlideChange(mCurrentSlideIndex);

        // Marked shown after the first display, so the background check will not relaunch the
        // wizard and a reopened wizard skips the intro.
        mPreferences.setMapVersionUpgradeWizardShown(mSkobblerMaxVersion);

        // Make sure that data loading state is held (e.g. while rotating)
        showWaitingDialog();

        // Init map provider
        if (!mMapProvider.isInitialized()) {
            // Both branches lead to onMapProviderInitialized: for a provider change it displays
            // the map, otherwise it may close the waiting dialog.
            mMapProvider.initialize(this);
        } else {
            onMapProviderInitialized();
        }

        // Listen for task events
        EventBus.getDefault().registerSticky(this);

        // Because the registration above is sticky, a task finish event posted before registering,
        // for example during a rotation, still reaches onEventMainThread.
        return mContentView;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.map_upgrade_fragment;
    }

    @Override
    public void onDestroyView() {
        // Unregistered first, so no event handler runs against the views nulled below.
        EventBus.getDefault().unregister(this);

        if (mHandler != null) {
            // Drops a pending zoom, so it cannot fire after the view is gone.
            mHandler.removeCallbacks(mZoomInToTargetSlow);
            mHandler = null;
        }

        mMapContainer = null;
        mSlide1Container = null;
        mSlide2Container = null;
        mSlide2TotalDownloadSize = null;
        mSlide2UpgradeProgress = null;
        mUpgradeableEntriesListView = null;
        mSlide2SuccessfulMessage = null;
        mPreviousButton = null;
        mNextButton = null;
        mCloseButton = null;
        mUpgradeButton = null;
        mListItemCount = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mMapProvider != null) {
            mMapProvider.destroy();
        }

        if (mAvailableMapsFetcher != null) {
            // A cancelled AsyncTask does not call onPostExecute, so a destroyed fragment's list is
            // not updated.
            mAvailableMapsFetcher.cancel(true);
        }

        super.onDestroy();
    }

    /*
     * Events
     */

    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        // Only map download tasks are of interest here
        if (event.getTask().getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL) {
            // A failed download restores the size display; the entry is still removed from the
            // list below.
            if (!event.getTask().isSuccess()) {
                handleFailure();
            }

            // The head of the checked items is taken as the finished entry. This matches the order
            // of starts: Upgrade starts item 0 and each finish starts the new head. Example: with
            // A, B and C checked, A finishes and is removed, then B starts as 2 of 3.
            List<LocationMapEntry> entries = mAdapter.getCheckedItems();
            LocationMapEntry completedEntry = entries.remove(0);
            mAdapter.getDataSet().remove(completedEntry);
            mAdapter.notifyDataSetChanged();
            updateTotalDownloadSize(entries);
            updateItemCount(entries.size());

            // On the OSM path the purchase-state cleanup runs after each finished entry as well as
            // at the end.
            if (!entries.isEmpty()) {
                upgrade(entries.get(0));

                if (MapUpgradePath.OSM_TO_SKOBBLER.equals(mCurrentUpgradePath)) {
                    try {
                        removeOsmDatabaseEntries();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Upgrade completed
                ActivityHelper.unlockOrientation(getActivity());
                // Orientation is unlocked and the dialog closed here, ending the state set up when
                // Upgrade was pressed.
                dismissWaitingDialog();
                mPreferences.setCurrentMapsUpgradePath(null);
                mUpgradeableEntriesListView.setVisibility(View.INVISIBLE);
                mSlide2UpgradeProgress.setVisibility(View.GONE);
                mSlide2SuccessfulMessage.setVisibility(View.VISIBLE);
                mListItemCount.setVisibility(View.GONE);
                String title = getString(R.string.map_upgrade_fragment_title_successful);
                String message = getString(R.string.map_upgrade_fragment_message_successful);
                String ok = getString(R.string.dialog_ok);
                // Dismissing this dialog calls onDismiss, which finishes the screen.
                AlertDialogFragment dialog = getDialogManager().showQuestion(title, message, ok, null);
                dialog.setOnDismissListener(this);

                if (MapUpgradePath.OSM_TO_SKOBBLER.equals(mCurrentUpgradePath)) {
                    try {
                        removeOsmDatabaseEntries();
                    } catch (SQLException e) {
                        TwLog.e(getClass(), "Could not remove OSM DB entries!", e);
                    }
                } else if (MapUpgradePath.SKOBBLER_TO_SKOBBLER.equals(mCurrentUpgradePath)) {
                    // Confirms max as the current version and removes the old version's map
                    // folders in the background.
                    mPreferences.setSkobblerCurrentVersion(mSkobblerMaxVersion);
                    purgeOutdatedSkobblerMapFilesAsync(mSkobblerOldVersion);
                }
            }
        }
    }

    /**
     * Shows the total size of the still checked entries again in place of the progress line.
     */
    private void handleFailure() {
        mSlide2TotalDownloadSize.setVisibility(View.VISIBLE);
        mSlide2UpgradeProgress.setVisibility(View.INVISIBLE);
        updateTotalDownloadSize(mAdapter.getCheckedItems());
    }

    /*
     * View Events
     */

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.MapUpgradeFragment_Button_Close:
                finish();
                break;
            case R.id.MapUpgradeFragment_Button_Next:
                // Stays within 0 and 1, since Next is visible only on slide 0 and Previous only on
                // slide 1.
                mCurrentSlideIndex++;
                onSlideChange(mCurrentSlideIndex);
                break;
            case R.id.MapUpgradeFragment_Button_Previous:
                mCurrentSlideIndex--;
                onSlideChange(mCurrentSlideIndex);
                break;
            case R.id.MapUpgradeFragment_Button_Upgrade:
                List<LocationMapEntry> checkedItems = mAdapter.getCheckedItems();
                // Orientation stays locked for the whole sequential download and is unlocked once
                // the last entry finishes.
                if (!checkedItems.isEmpty()) {
                    ActivityHelper.lockOrientation(getActivity());
                    showWaitingDialog();
                    mTotalItemsToUpgrade = checkedItems.size();
                    mCurrentUpgradeItem = 0;
                    mSlide2TotalDownloadSize.setVisibility(View.INVISIBLE);
                    mSlide2UpgradeProgress.setVisibility(View.VISIBLE);
                    upgrade(checkedItems.get(0));
                } else {
                    Toast.makeText(getActivity(), R.string.map_upgrade_fragment_no_entries_selected, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Builds a placeholder Guide carrying the entry's location id, name, app language and the
     * entry itself, and hands it to the download service as a MAP_DOWNLOAD_INSTALL task. Its
     * completion returns as a TaskFinishEvent.
     */
    private void upgrade(LocationMapEntry entry) {
        mCurrentUpgradeItem++;
        updateDownloadProgress(mCurrentUpgradeItem, mTotalItemsToUpgrade, entry.getName());

        Guide fakeGuide = new Guide();
        fakeGuide.setLocationId(entry.getLocationId());
        fakeGuide.setLanguage(getLanguage());
        fakeGuide.setName(entry.getName());
        fakeGuide.setPendingMapEntry(entry);

        Intent serviceIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), fakeGuide, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        getActivity().startService(serviceIntent);
    }

    /**
     * Sets purchase dates for maps to <code>null</code> in the purchase states of all downloaded guides.
     *
     * @throws SQLException if a database access fails
     */
    private static void removeOsmDatabaseEntries() throws SQLException {
        // Get all Guide Ids to have an eligible access path (helper)
        List<Integer> guideIds = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao()
                .getDistinctGuideIds();
        // Purchase states live in each guide's own database, so every downloaded guide is visited.
        // With the map timestamp cleared, getAllGuidesWithOsmMaps and hasOldMaps no longer report
        // that guide.
        for (Integer guideId : guideIds) {
            GuidePurchaseStateDao guidePurchaseStateDao = DBHelperFactory.getHelper(guideId.intValue(),
                    DatabaseType.GUIDES).getGuidePurchaseStateDao();
            List<GuidePurchaseState> purchaseStates = guidePurchaseStateDao.queryForAll();
            for (GuidePurchaseState purchaseState : purchaseStates) {
                // Reset map purchase date
                purchaseState.setTimestampMap(null);
                guidePurchaseStateDao.update(purchaseState);
            }
        }
    }

    /**
     * Only indexes 0 and 1 change the views; any other value leaves them as they are.
     */
    private void onSlideChange(int slideNumber) {
        switch (slideNumber) {
            case 0:
                mSlide1Container.setVisibility(View.VISIBLE);
                // With nothing to upgrade the intro offers only Close, since Next would lead to an
                // empty list.
                if (mUpgradeableLocationIds.isEmpty()) {
                    mCloseButton.setVisibility(View.VISIBLE);
                    mNextButton.setVisibility(View.GONE);
                } else {
                    mCloseButton.setVisibility(View.GONE);
                    mNextButton.setVisibility(View.VISIBLE);
                }
                mSlide2Container.setVisibility(View.GONE);
                mPreviousButton.setVisibility(View.INVISIBLE);
                mUpgradeButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mSlide1Container.setVisibility(View.GONE);
                mSlide2Container.setVisibility(View.VISIBLE);
                mUpgradeButton.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.GONE);
                mCloseButton.setVisibility(View.VISIBLE);
                // Previous appears only when an intro slide exists, which is only for a provider
                // change.
                if (!mCurrentUpgradePath.isProviderChange()) {
                    mPreviousButton.setVisibility(View.INVISIBLE);
                } else {
                    mPreviousButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

	/*
     * Map Events
	 */

    @Override
    public void onMapProviderInitialized() {
        // For a provider change the waiting dialog closes in onMapViewCreated once the map is
        // centered.
        if (mCurrentUpgradePath.isProviderChange()) {
            // Provider initialization triggered our map view creation
            mMapProvider.displayMap(mMapContainer, 0);
        } else {
            // Keep waiting while the available map entries are still being fetched
            if (!mIsFetchingAvailableEntries) {
                dismissWaitingDialog();
            }
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Location updates arriving before initialization or after destruction are ignored.
        if (mMapProvider != null && mMapProvider.isInitialized()) {
            mMapProvider.notifyLocationChanged(newLocation);
        }
    }

    /**
     * Retrieves a {@link Set} of <code>int</code>s which indicate which guides respectively map locations
     * have maps which should be upgraded on a scenario-specific basis:<br> <br> <ul> <li><b>OSM to Skobbler
     * upgrade</b>: Retrieves all Ids of guides whose map entries should be upgraded to Skobbler maps.</li>
     * <li><b>Skobbler to Skobbler upgrade</b>: Retrieves the location Ids of all existing map entries.</li>
     * </ul>
     *
     * @param upgradePath based on the supplied {@link MapUpgradePath} certain checks and result Ids will be
     *                    returned
     * @return a set containing all Ids
     */
    private static Set<Integer> getUpgradeableLocationIds(MapUpgradePath upgradePath) {

        Set<Integer> upgradeableEntries = new HashSet<Integer>();

        // No pending path means nothing to upgrade: an empty set.
        if (upgradePath == null) {
            return upgradeableEntries;
        }

        switch (upgradePath) {
            case OSM_TO_SKOBBLER:
                List<GuidePurchaseState> guidePurchaseStates = getAllGuidesWithOsmMaps();
                for (GuidePurchaseState guidePurchaseState : guidePurchaseStates) {
                    // Guide ids serve as location ids here, matching the ids used in the fetch
                    // requests.
                    int guideId = guidePurchaseState.getGuideId();
                    // The USA map is excluded from the upgrade
                    if (guideId != USA_LOCATION_ID) {
                        upgradeableEntries.add(guideId);
                    }
                }
                break;
            case SKOBBLER_TO_SKOBBLER:
                // Every stored entry counts, whatever its version.
                List<LocationMapEntry> existingMapEntries = getAllLocationMapEntries();
                for (LocationMapEntry locationMapEntry : existingMapEntries) {
                    upgradeableEntries.add(locationMapEntry.getLocationId());
                }
                break;
        }

        return upgradeableEntries;
    }

    /**
     * Collects purchase states with a map timestamp from every downloaded guide's database. If a
     * query fails, it logs and returns what was gathered before the failure.
     */
    private static List<GuidePurchaseState> getAllGuidesWithOsmMaps() {
        List<GuidePurchaseState> guidesWithOldMaps = new ArrayList<GuidePurchaseState>();
        try {
            // Get all Guide Ids to have an eligible access path (helper)
            List<Integer> guideIds = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao()
                    .getDistinctGuideIds();
            for (Integer guideId : guideIds) {
                GuidePurchaseStateDao guidePurchaseStateDao = DBHelperFactory.getHelper(guideId.intValue(),
                        DatabaseType.GUIDES).getGuidePurchaseStateDao();
                List<GuidePurchaseState> purchaseStates = guidePurchaseStateDao.queryForAll();
                if (purchaseStates != null && !purchaseStates.isEmpty()) {
                    for (GuidePurchaseState purchaseState : purchaseStates) {
                        if (purchaseState.getTimestampMap() != null) {
                            guidesWithOldMaps.add(purchaseState);
                        }
                    }
                }
            }
        } catch (SQLException sqle) {
            TwLog.w(MapUpgradeFragment.class, "Could not retrieve GuidePurchaseStates!");
            sqle.printStackTrace();
        }

        return guidesWithOldMaps;
    }

    private static List<LocationMapEntry> getAllLocationMapEntries() {
        List<LocationMapEntry> mapEntries = null;
        try {
            mapEntries = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryForAll();
        } catch (SQLException sqlE) {
            TwLog.w(MapUpgradeFragment.class, "Could not retrieve location map entries!", sqlE);
        }
        // A failed or null query gives an empty list, so callers can iterate without checks.
        return mapEntries == null ? new ArrayList<LocationMapEntry>() : mapEntries;
    }

    /**
     * Determines whether old maps still exist or not (depending on configured {@link MapUpgradePath} -
     * either OSM or Skobbler)
     *
     * @param context used to access the application resources
     * @return <code>true</code> if old maps still exist, <code>false</code> otherwise
     */
    public static boolean hasOldMaps(Context context) {
        boolean containsOldMaps = false;
        UserSharedPreferences preferences = UserSharedPreferences.get();
        switch (preferences.getCurrentMapsUpgradePath()) {
            case OSM_TO_SKOBBLER:
                List<GuidePurchaseState> guidesWithOldMaps = getAllGuidesWithOsmMaps();
                // Example: states for guides 675 and 12, both with timestamps, give true through
                // guide 12; guide 675 alone gives false.
                if (guidesWithOldMaps.size() != 0) {
                    for (GuidePurchaseState oldGuides : guidesWithOldMaps) {
                        if (oldGuides.getGuideId() != USA_LOCATION_ID
                                && oldGuides.getTimestampMap() != null) {
                            containsOldMaps = true;
                            break;
                        }
                    }
                }
                break;
            case SKOBBLER_TO_SKOBBLER:
                String version = context.getString(R.string.skobbler_max_version);
                try {
                    containsOldMaps = hasOldSkobblerMaps(version);
                } catch (SQLException sqlE) {
                    TwLog.w(MapUpgradeFragment.class, "Could not check for outdated Skobbler map entries!");
                }
                break;
        }

        return containsOldMaps;
    }

    private static boolean hasOldSkobblerMaps(String maxSkobblerVersion) throws SQLException {
        // The comparison with the max version is left to the DAO's hasAnyOld.
        return DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().hasAnyOld(maxSkobblerVersion);
    }

    private void updateTotalDownloadSize(Collection<LocationMapEntry> entries) {
        // Example: entries of 120 and 80 bytes give 200, which is formatted to a readable size for
        // the label.
        mTotalSelectedSize = 0;
        for (LocationMapEntry entry : entries) {
            mTotalSelectedSize += entry.getFileSize();
        }

        String readableTotalSize = StringUtils.getReadableFileSize(mTotalSelectedSize, "#");

        mSlide2TotalDownloadSize.setText(getString(R.string.map_upgrade_fragment_total_size, readableTotalSize));
    }

    private void updateItemCount(int selectedItems) {
        // The plural text is used only above one, so 0 and 1 both use the singular unit.
        int unitStringResId = (selectedItems > 1
                ? R.string.common_items
                : R.string.common_item);

        mListItemCount.setText(String.valueOf(selectedItems) + " " + getString(unitStringResId));
    }

    private void updateDownloadProgress(int currentItem, int totalItems, String nextItemName) {
        String progressText = getString(R.string.map_upgrade_upgrading_map, currentItem,
                totalItems, nextItemName);
        mSlide2UpgradeProgress.setText(progressText);
    }

    /**
     * Deletes outdated Skobbler map files. Runs in an asynchronous background thread. Uses
     * {@link StorageHelper} to perform file operations.
     *
     * @param skobblerOldVersion the version which should be deleted from storage
     */
    public static void purgeOutdatedSkobblerMapFilesAsync(String skobblerOldVersion) {
        // Old maps may be stored in either of two folder layouts, so both candidates are deleted.
        File skobblerStorageDir = SkobblerMapProvider.getActualStorageDirectory();
        File outdatedSKMapsDir = new File(skobblerStorageDir, "SKMaps" + File.separator + "MapResources"
                + File.separator + "Maps" + File.separator + "v1" + File.separator + skobblerOldVersion);
        File outdatedSKMapsDirAlt = new File(skobblerStorageDir, "SKMaps" + File.separator
                + "MapResourcesMaps" + File.separator + "v1" + File.separator + skobblerOldVersion);

        // SKMaps - MapResources - Maps - v1 - <version>
        StorageHelper.deleteFileOrDirAsync(outdatedSKMapsDir);

        // SKMaps - MapResourcesMaps - v1 - <version>
        StorageHelper.deleteFileOrDirAsync(outdatedSKMapsDirAlt);
    }

    /**
     * Fire-and-forget refresh called just before the wizard starts; nothing here waits for it or
     * reads its results.
     */
    public static void updateMapGuideMappingsForExistingGuides(Context context) {
        new LocationMapGuideMappingsUpdate().execute(context);
    }

    private static class LocationMapGuideMappingsUpdate extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... contexts) {
            List<Integer> downloadedGuideIds;
            try {
                downloadedGuideIds = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao()
                        .getDistinctGuideIds();
            } catch (SQLException e) {
                // Without the guide ids there is nothing to request, so the task ends here.
                TwLog.e(getClass(), "Could not get distinct downloaded guide Ids!", e);
                return null;
            }
            // The application context is used, so the task holds no reference to an activity.
            Context context = contexts[0].getApplicationContext();

            for (Integer guideId : downloadedGuideIds) {
                // One request per downloaded guide, always with English as the language.
                AvailableMapsRequest request = new AvailableMapsRequest(context, Language.en, guideId);
                // The response is not used here
                NetworkManager.getInstance().execute(request);
            }

            return null;
        }
    }

    /*
     * UI Events
     */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Recomputed from the full checked list on every toggle, so the total never drifts.
        updateTotalDownloadSize(mAdapter.getCheckedItems());
    }

    @Override
    public void onDismiss(DialogInterface dlgInterface) {
        // Only the success dialog registers this listener, so closing it ends the wizard.
        finish();
    }

	/*
     * Map View Events
	 */

    @Override
    public void onMapViewCreated() {

        // Start fully zoomed out and center on the last known location
        // or the office location as fallback
        mMapProvider.setZoomLevel(mMapProvider.getAbsoluteMinimumZoomLevel(), false);

        // Without a known location the fixed office location is used for centering, and no
        // position marker is set.
        Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
        if (lastKnownLocation == null) {
            lastKnownLocation = LocationManager.GARSAVEX_OFFICE_LOCATION;
        } else {
            // let the user see his position
            mMapProvider.notifyLocationChanged(lastKnownLocation);
        }

        // Rotation is disabled so the intro map stays north-up during the zoom.
        if (mMapProvider.supportsMapRotation()) {
            // lock map orientation immediately
            mMapProvider.enableManualMapRotation(false);
        }

        mMapProvider.centerOnLocation(lastKnownLocation, false);

        // Then zoom in to the target slowly
        mHandler.postDelayed(mZoomInToTargetSlow, MAP_ZOOM_DELAY);

        // Closed here rather than in onMapProviderInitialized, so the dialog covers map view
        // creation.
        dismissWaitingDialog();
    }

    @Override
    public boolean onPoiTapped(int placeId, double latitude, double longitude, float x, float y) {
        // Taps on this preview map trigger no action; each tap callback returns true.
        return true;
    }

    @Override
    public boolean onMapTapped(double latitude, double longitude, float x, float y) {
        return true;
    }

    @Override
    public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y) {
        return true;
    }

    @Override
    public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x, float y) {
        return true;
    }

    @Override
    public boolean onTripItemTapped(PlaceListItem selectedItem, PlaceList trip, double mapLat, double mapLon, float x, float y) {
        return true;
    }

    @Override
    public boolean onPlaceSearchResultTapped(PlaceSearchResult searchItem, double mapLat, double mapLon, float x, float y) {
        return true;
    }

    @Override
    public void onZoomLevelChanged(float newZoomLevel, BoundingBox mapRegion) {
        // Not needed here
    }

    @Override
    public void onRouteShown(int tourId) {
        // Not needed here
    }

    @Override
    public void onRouteDismissed(int tourId, boolean wasInSeparateMode) {
        // Not needed here
    }

    @Override
    public void onMapPanned(BoundingBox northWestAndSouthEast) {
        // Not needed here
    }

    @Override
    public void onRouteCalculationFailed() {
        // Not needed here
    }

    @Override
    public void onMapRegionChanged(float zoomLevel, double mapLat, double mapLon) {
        // Not needed here
    }

    @Override
    public void onMapLongPressed(double latitude, double longitude, float screenX, float screenY) {
        // Not needed here
    }

    @Override
    public boolean onDroppedPinTapped(double latitude, double longitude, float screenX, float screenY) {
        // Not needed here
        return true;
    }

	/*
	 * Helper Classes and Methods
	 */

    /**
     * Zoom to target with smooth animation
     */
    private class ZoomToTargetSlow implements Runnable {

        @Override
        public void run() {
            // Zooms to level 14 with an animation argument of 6000.
            mMapProvider.setZoomLevel(14f, 6000);
        }
    }

    private class BatchAvailableMapEntriesFetcher extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread, issuing one request per id for the max version of the
            // SKOBBLER provider.
            for (Integer locationId : mUpgradeableLocationIds) {
                AvailableMapsRequest request = new AvailableMapsRequest(getApplicationContext(), getLanguage(), locationId);
                request.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.SKOBBLER.id);
                request.addQueryParams("map_version", mSkobblerMaxVersion);
                AvailableMapsResponse mapsResponse = getNetworkManager().execute(request);
                List<LocationMapEntry> availableEntries = mapsResponse.getEntries();
                for (LocationMapEntry locationMapEntry : availableEntries) {
                    // Keeps only entries for the requested location, so other locations in a
                    // response are ignored.
                    if (locationMapEntry.getLocationId() == locationId.intValue()) {
                        mUpgradeableEntries.add(locationMapEntry);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            // Cleared first, so a later onMapProviderInitialized no longer waits for the fetch.
            mIsFetchingAvailableEntries = false;

            // On slide 1 the dialog closes once the provider is also ready; otherwise the map view
            // callback closes it.
            if (mCurrentSlideIndex == 1 && mMapProvider.isInitialized()) {
                dismissWaitingDialog();
            }

            // Only update the UI while the view still exists
            if (mUpgradeableEntriesListView != null) {
                // Reveal which entries are available
                List<LocationMapEntry> sortedItems = new ArrayList<LocationMapEntry>(mUpgradeableEntries);
                // The set has no order, so a sorted copy fixes the list order, which the
                // head-first download sequence then follows.
                Collections.sort(sortedItems, LocationMapEntry.ENTRY_COMPARATOR_ALPHABETIC_ASCENDING);
                mAdapter.setDataSource(sortedItems);
                mUpgradeableEntriesListView.setAdapter(mAdapter);
                if (!mUpgradeableEntries.isEmpty()) {
                    mListItemCount.setVisibility(View.VISIBLE);
                    updateItemCount(mUpgradeableEntries.size());
                }
                // Initially calculate total download size *after* entries
                // have been verified to be available on server-side
                updateTotalDownloadSize(mUpgradeableEntries);
                mSlide2TotalDownloadSize.setVisibility(View.VISIBLE);
            }
        }
    }
}

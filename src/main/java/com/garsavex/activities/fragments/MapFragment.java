/*
 * Shows a guide's places, trip items, waypoints, tracks and facilities on the map supplied by a
 * shared MapProvider, and lets the user highlight items, search addresses, drop and save pins,
 * pick places in selection mode and route to a highlighted place. Map data is loaded lazily for
 * the visible bounding box: loadMapDataAsync debounces a LazyLoadMapDataTask, whose
 * MapDataLoadedEvent arrives on the EventBus and feeds showMapAfterLoad. Each marker-tap callback
 * resets the highlight fields, so that only the tapped item stays highlighted, and sets
 * mMapPreviewAction, which decides what a tap on the preview card does. The start-up order is
 * onCreate parsing arguments, onCreateView building views, onResume initializing or resuming the
 * provider, then onMapProviderInitialized, onMapViewCreated and the first data load, which
 * positions the camera once. Filter options, routes, ads and the compass sensor listeners all
 * share the fragment's fields and are driven from the main thread callbacks.
 */
package com.garsavex.activities.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.placedetail.OpenPoiAsync;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.tripplanner.PlaceId;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.TripSyncSuccessfulEvent;
import com.garsavex.adapters.PlaceMapPreviewAdapter;
import com.garsavex.ads.AdType;
import com.garsavex.ads.BannerAdRotationPresenter;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserGuideReferenceLocationProvider;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.filtering.DistanceFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchProvider;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchResult;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchProvider;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchResult;
import com.garsavex.helpers.search.elnevia.ElneViaPlaceSearchProvider;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.map.CompassSmoother;
import com.garsavex.map.LazyLoadMapDataTask;
import com.garsavex.map.MapDataLoadedEvent;
import com.garsavex.map.MapSearchAdapter;
import com.garsavex.map.MapSearchListResult;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment is its own listener for clicks, search suggestions, the location manager, the
 * search view and every map provider callback, so all those events read and update the same
 * highlight, preview and route fields.
 */
public class MapFragment extends AbstractFragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        BestAvailableLocationListener,
        MapProvider.MapViewEventListener,
        MapProvider.MapProviderInitializationListener,
        SearchView.OnQueryTextListener,
        View.OnFocusChangeListener {

    /**
     * Zoom levels chosen by getZoomLevelForLocationType and by the camera code; the values rise
     * from country to POI, so a higher number shows a smaller area.
     */
    public static final int DEFAULT_ZOOM_LEVEL_COUNTRY = 7;
    public static final int DEFAULT_ZOOM_LEVEL_CITY = 14;
    public static final int DEFAULT_ZOOM_LEVEL_REGION = 10;
    public static final int DEFAULT_ZOOM_LEVEL_POI = 18;
    public static final int ZOOM_LEVEL_NEAR_ME_NOW = 16;
    /**
     * Distance in meters from the route target under which onLocationChanged dismisses the current
     * route.
     */
    public static final int ROUTE_TARGET_REACHED_THRESHOLD_METERS = 20;

    /**
     * Bundle keys read in parseArguments; the ones also written in onSaveInstanceState survive a
     * recreation of the fragment.
     */
    public static final String KEY_PARENT_CHAPTER = "parent_chapter";
    public static final String KEY_SERVER_SIDE_CHAPTER = "server_side_chapter";
    public static final String KEY_CURRENT_GUIDE = "current_guide";
    public static final String KEY_SHOW_ITEM_NUMBER = "show_poi_number";
    public static final String KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT = "key_pending_show_route_from_map_point";
    public static final String KEY_LOCATION_IDS = "location_ids";

    /**
     * Duration in milliseconds for sliding the map controls, the compass and the banner
     * containers.
     */
    private static final int MAP_FRAGMENT_ANIMATION_DURATION = 500;
    /**
     * Degrees of latitude and longitude within which onLocateMeClicked treats the map center as
     * equal to the user position; inside it a second press switches to follow mode instead of
     * recentering.
     */
    private static final double LOCATION_EQUALITY_THRESHOLD = 0.000001;
    /**
     * Milliseconds between banner rotations for MapFragmentAdPresenter, so 15000 rotates every 15
     * seconds.
     */
    private static final int MAP_BANNER_AD_ROTATION_INTERVAL = 15000;

    /**
     * Request codes handed to PermissionHelper; onRequestPermissionsResult switches on them to
     * retry the action that needed location access.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME = 1;
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 2;

    /**
     * The same three transport types that setUpMapContainer attaches as tags to the walking,
     * cycling and driving buttons.
     */
    public static final List<MapProvider.TransportType> SUPPORTED_TRANSPORT_TYPES = Arrays.asList(
            MapProvider.TransportType.PEDESTRIAN,
            MapProvider.TransportType.BICYCLE_FASTEST,
            MapProvider.TransportType.CAR_FASTEST);

    /**
     * Facilities from the last MapDataLoadedEvent, passed to the provider in updateAllMapModels;
     * onDestroyView sets it to null.
     */
    private List<Facility> mFacilities;
    /**
     * First map boundary of the guide, or null when loading it failed; it clips the initial
     * bounding box, scopes the elnevia search and sets the offline zoom limit.
     */
    private MapBoundaries mBoundaries;
    protected ServerSideChapter mCurrentChapter;
    protected Guide mGuide;
    protected ServerSideChapter mParentChapter;
    private ViewGroup mMapControlsContainer;
    /**
     * Bounding box captured in onPause while the map view exists; onMapViewCreated zooms back to
     * it when data had already been shown.
     */
    private BoundingBox mSavedBoundingBox;
    private ViewGroup mPreviewContainer;
    private TextView mRoutingStartingPointLabel;
    /**
     * Area for the first camera position, taken once from the first MapDataLoadedEvent and
     * replaced by the guide boundaries when the markers do not fit inside them.
     */
    private BoundingBox mInitialMapBoundingBox;
    /**
     * Reference location, user-location validity and offline flag from the last event, kept so
     * onMapViewCreated can replay showMapAfterLoad while a load is running.
     */
    private Location mMapStartReferenceLocation;
    private boolean mInitialUserLocationValid;
    private boolean mIsFullOfflineMapAvailable;
    /**
     * Null when native ads are enabled; every use is guarded by mNativeAdsEnabled.
     */
    private BannerAdRotationPresenter mAdPresenter;

    private SearchView mSearchView;
    private AutoCompleteTextView mSearchAutoCompleteTextView;
    private ImageView mFabPinSwitch;
    private ImageView mFabLocateMe;
    private ViewGroup mMapContainer;
    /**
     * Three transport buttons whose tags hold their TransportType; updateTransportMethodSelection
     * tints the one matching the preference.
     */
    private ImageView[] mTransportTypeButtons;
    private PlaceMapPreviewAdapter mPreviewAdapter;
    /**
     * Decides what handleMapPreviewAction does when the preview card is tapped; each tap callback
     * sets it and onMapPreviewShown falls back to HIDE_PREVIEW when it is null.
     */
    private MapPreviewAction mMapPreviewAction;
    private HandlerDebouncer mSearchFieldDebouncer;
    /**
     * Non-null while a route is on the map; onRouteDismissed clears it and its starting point type
     * decides how the starting point label and filter changes act.
     */
    private Route mDisplayedRoute;
    /**
     * Bounding box of the last pan or zoom that triggered a reload; a new box reloads only when it
     * overlaps this one by less than 95 percent.
     */
    private BoundingBox mLastPanBoundingBox;
    private GuideUpdateHelper mUpdateHelper;
    /**
     * Volatile because the pin-creation callables read it on a background thread; it is the
     * destination for routes and the position for saved pins.
     */
    private volatile Location mLastTappedLocation;
    /**
     * Set only when routing from the user location, and compared against every location update to
     * dismiss the route on arrival.
     */
    private volatile Location mRouteTarget;
    /**
     * Location id of the highlighted POI, where 0 means none; at most one of the highlight fields
     * is set after a tap callback.
     */
    private int mHighlightedPoi;
    /**
     * Optional list of location ids restricting the map; while non-null the filters-applied
     * overlay stays visible, and closing the overlay or resetting to default filters clears it.
     */
    private List<Integer> mLocationIds;
    private MapWayPoint mHighlightedWaypoint;
    /**
     * Search result shown on the map but not yet saved as a pin; saving or toggling selection
     * turns it into a trip item and clears it.
     */
    private PlaceSearchResult mUnsavedAddressPin;
    /**
     * Generated name of the pin dropped by a long press, or null when no unsaved dropped pin
     * exists.
     */
    private String mUnsavedPinName;
    private Facility mHighlightedFacility;
    private HandlerDebouncer mLazyLoadingDebouncer;
    private LazyLoadMapDataTask mLoadMapDataTask;
    /**
     * True from the moment a debounced load starts until its MapDataLoadedEvent arrives or
     * cancelLoading runs; events arriving while it is false are ignored.
     */
    private boolean mIsLoadingMapData;
    private View mLazyLoadingIndicator;
    private boolean mOpenedFromDetail;
    private List<GuideLocation> mAllPois;
    private List<MapWayPoint> mWayPoints;
    private List<MapTrack> mTracks;
    /**
     * False until the first load has positioned the camera; later loads only refresh the models
     * and keep the user's view.
     */
    private boolean mInitialMapDataShown;
    private DistanceFormatter mDistanceFormatter;
    /**
     * Passed to setPois so the provider can number the POI markers.
     */
    private boolean mShowItemNumbers;
    private PlaceListItem mHighlightedTripItem;
    /**
     * The active filters; the filters-applied overlay is shown when they differ from
     * mDefaultPlaceFilterOptions.
     */
    private PlaceFilterOptions mPlaceFilterOptions;
    private PlaceFilterOptions mDefaultPlaceFilterOptions;
    /**
     * Trip to its items and item to its trips, both copied from the last load; saving a pin
     * appends to them locally so no reload is needed.
     */
    private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
    private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
    /**
     * Whether a trip item's POI is available; a missing entry counts as unavailable in the preview
     * and detail code.
     */
    private Map<PlaceListItem, Boolean> mItemHasLocationMap;
    /**
     * Trip holding the user's pins, used to generate the next free pin name on a long press.
     */
    private PlaceList mMyPinsTrip;
    /**
     * True while updateAllMapModels pushes data to the provider, so tap callbacks fired by
     * reselection do not toggle the preview closed.
     */
    private boolean mUpdatingModels;
    private View mPlaceFiltersAppliedOverlay;
    /**
     * Home base item per trip day id, used to decide whether a single-day trip route is drawn as a
     * round trip.
     */
    private LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;
    private static final String TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN = "TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN";
    private View mMouseZoomIn;
    private View mMouseZoomOut;
    private MapSearchAdapter mMapSearchAdapter;
    /**
     * Allows showMapAfterLoad to draw the route of a single selected trip day; it becomes false
     * when the user dismisses such a route and true again when the trip filters change.
     */
    private boolean mRefreshTripDayRoute;
    private static final String KEY_DEFAULT_PLACE_FILTER_OPTIONS = "key_default_place_filter_options";
    public static final String KEY_PLACE_FILTER_OPTIONS = "key_place_filter_options";
    /**
     * Shares the value 2 with the route permission code, which does not clash because one arrives
     * in onActivityResult and the other in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PLACE_FILTER = 2;
    /**
     * When selection is enabled the map works as a picker: taps toggle places in the helper, and
     * the save menu returns its contents through the result intent.
     */
    private SelectionHelper<PlaceId> mSelectionHelper;
    private FrameLayout mNativeAdContainer;
    /**
     * Chosen in onCreate; when true a native ad replaces the rotating banner, and every ad call
     * branches on it.
     */
    private boolean mNativeAdsEnabled;
    private NativeExpressAdView mNativeAdView;
    public static final String KEY_ROUTE_TO_SELECTED_ON_OPEN = "route_to_selected_on_open";
    public static final String KEY_CENTER_ON_USER_ON_OPEN = "center_on_user_on_open";
    public static final String KEY_PRESELECTED_LOCATION_ID = "preselected_location_id";
    public static final String KEY_PRESELECTED_PLACE_LIST_ITEM = "preselected_place_list_item";
    public static final String KEY_PRESELECTED_FACILITY = "facility";
    public static final String KEY_OPENED_FROM_DETAIL = "OPENED_FROM_DETAIL";
    /**
     * Preselected item, location id and route and centering flags from the arguments or saved
     * state; parseArguments turns the first available one into the highlight.
     */
    private PlaceListItem mPreselectedPlaceListItem;
    private int mPreselectedLocationId;
    private boolean mRouteToSelectedOnOpen;
    private boolean mCenterOnUserOnOpen;
    public static final String KEY_IS_VIRTUAL_CHAPTER = "is_virtual_chapter";
    public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
    private boolean mIsVirtualChapter;
    /**
     * When true the next tap anywhere on the map becomes the route start instead of a selection;
     * checkPendingRouteFromMapPoint consumes it.
     */
    private boolean mPendingShowRouteFromMapPoint;
    private Facility mPreselectedFacility;
    /**
     * Passed to the place detail screen, together with selection mode, as its limited-detail flag.
     */
    private boolean mOpenLimitedDetail;
    /**
     * Filter limits passed to the filter screen; rebuilt for virtual chapters and dropped when the
     * filters return to the defaults.
     */
    private PlaceFilterOptions mPlaceFilterOptionsWhitelist;
    public static final String KEY_OPEN_LIMITED_DETAIL = "KEY_OPEN_LIMITED_DETAIL";

    /**
     * What a tap on the preview card should do, chosen by the tap callback that showed the
     * preview.
     */
    private enum MapPreviewAction {
        OPEN_POI_DETAIL,
        HIDE_PREVIEW,
        SAVE_CUSTOM_PIN,
        SAVE_ADDRESS_PIN,
        OPEN_TRIP_ITEM_DETAIL,
        SHOW_LOCATION_UNAVAILABLE_WARNING,
    }

    /**
     * Source of the route start: USER_LOCATION and OTHER_LOCATION switch into each other through
     * the starting point label, while TRIP_DAY_START_LOCATION routes are drawn automatically and
     * dismissed when the trip filters change.
     */
    private enum RouteStartingPointType {
        USER_LOCATION,
        OTHER_LOCATION,
        TRIP_DAY_START_LOCATION,
    }

    /**
     * Tracks location permission requests so onRequestPermissionsResult can tell why the
     * permission was requested.
     */
    private PermissionHelper mPermissionHelper;

    /**
     * Sets up state that does not need views: debouncers, the ad mode, the parsed arguments, the
     * guide boundaries, the EventBus registration and the update helper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both debouncers wait one second, so a burst of pans or keystrokes results in a single
        // load or search.
        mLazyLoadingDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);
        mSearchFieldDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);

        // Native ads need both the "B" variant of the bannerVsNativeAds2 test and the app language
        // in the native_ads_enabled_languages resource array.
        mNativeAdsEnabled = "B".equals(AbTestConfig.get().getVariant("bannerVsNativeAds2")) &&
                Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

        // The provider comes from MapProviderFactory with the application context, so it is
        // shared; it is destroyed here before this fragment starts using it.
        getMapProvider().destroy();

        mPermissionHelper = new PermissionHelper();

        mInitialMapDataShown = false;
        mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
        // Has to run before the boundaries and the update helper below, which read mGuide.
        parseArguments(savedInstanceState);
        // On failure mBoundaries stays null, so the boundary check falls back to a 40 km radius
        // and setUpMaxZoomLevel leaves the offline limit unchanged.
        try {
            if (mGuide != null) {
                mBoundaries = mGuide.getMapBoundaries().get(0);
            }
        } catch (Exception e) {
            TwLog.e(getClass(), "Could not load map boundaries from database!: " + e);
            e.printStackTrace();
        }
        // Registration enables the onEventMainThread handlers for filter options, map data and
        // trip syncs; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // The callable reports that an update is needed when the guide database has no location
        // path records; the filter menu item consults it through tryUpdate.
        mUpdateHelper = new GuideUpdateHelper(mGuide, (AbstractFragmentActivity) getActivity(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getLocationPathDao().hasRecords(mGuide.getGuideId());
            }
        }, getString(R.string.outdated_guide_search_filter_warning), getString(R.string.data_mgmt_download_btn_update), getString(R.string.dialog_no_thanks), null, null, true, true);
        // Lets the first load draw a single trip day route if the filters select one.
        mRefreshTripDayRoute = true;
    }

    /**
     * The options menu is enabled only once the activity exists, because onCreateOptionsMenu reads
     * views from the content view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.map_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Runs before any other view lookup, so the extra child exists from the start.
        applySurfaceViewClippingFix();

        mDebugOverlay = (TextView) findViewById(R.id.debug_overlay);
        updateDebugOverlay();

        mLazyLoadingIndicator = findViewById(R.id.loading_indicator);
        mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
        mLazyLoadingIndicator.setAlpha(0);
        mNativeAdContainer = (FrameLayout) findViewById(R.id.native_ad_banner);

        mFacilities = new ArrayList<>();
        Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        // The map cannot work without a guide, so a missing guide throws with the launch context
        // for the crash report.
        if (mGuide != null) {
            activity.setTitle(getString(R.string.guide_map_title, mGuide.getName()));
        } else {
            throw new IllegalStateException("Missing data when opening the map! Called from " + getLaunchedFromActivityName() + ", chapter = " + mCurrentChapter + ", parent chapter = " + mParentChapter + ", opened from detail = " + mOpenedFromDetail + ", limited detail = " + mOpenLimitedDetail);
        }

        activity.setSupportActionBar(appBar);
        ActionBar supportActionbar = activity.getSupportActionBar();

        // In selection mode the up arrow becomes a close icon, because leaving the screen discards
        // or confirms the selection.
        if (supportActionbar != null) {
            if (mSelectionHelper.selectionEnabled) {
                supportActionbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
            supportActionbar.setHomeButtonEnabled(true);
            supportActionbar.setDisplayHomeAsUpEnabled(true);

            supportActionbar.setTitle("");
        }

        setUpMapContainer();
        // Exactly one ad path is set up, and the later ad calls branch on the same flag.
        if (!mNativeAdsEnabled) {
            mAdPresenter = new MapFragmentAdPresenter(getActivity(), mGuide, mCurrentChapter, (ViewGroup) findViewById(R.id.TwBannerAdContainer), MAP_BANNER_AD_ROTATION_INTERVAL);
        } else {
            loadNativeAd(mNativeAdContainer);
        }

        return mContentView;
    }

    /**
     * Adds a native ad view to the container unless the signed-in user has purchased the guide.
     */
    private void loadNativeAd(final FrameLayout itemView) {
        boolean isGuidePurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
        if (!isGuidePurchased) {
            final NativeExpressAdView adView = new NativeExpressAdView(itemView.getContext());
            mNativeAdView = adView;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(params);
            itemView.addView(adView);

            // Posted so the container has been laid out and its width is known; the ad width in dp
            // is pixels divided by density, so 1080 px at density 3 gives a 360 by 80 ad.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(), AdType.NATIVE_BANNER));
                    adView.setAdSize(new AdSize((int) (itemView.getWidth() / itemView.getResources().getDisplayMetrics().density), 80));
                    // The banner slides in only after an ad has loaded and only while the view
                    // still exists.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (!isViewDestroyed()) {
                                animateNativeAdShown(itemView);
                            }
                        }
                    });
                    AdRequest request = new AdRequest.Builder().build();
                    adView.loadAd(request);
                }
            });
        }
    }

    /**
     * The search view lives in the layout rather than the menu, so it is configured here each time
     * the menu is built and then loses focus, which keeps the keyboard closed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (isViewDestroyed()) {
            return;
        }

        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextFocusChangeListener(this);
        inflater.inflate(R.menu.fragment_map_address_search, menu);
        // Filtering is not offered when the map was opened from a detail screen, and the save
        // action exists only in selection mode.
        if (mOpenedFromDetail) {
            menu.removeItem(R.id.action_filter);
        }
        if (mSelectionHelper.selectionEnabled) {
            inflater.inflate(R.menu.menu_action_save, menu);
        }

        mSearchView.clearFocus();
    }

    /**
     * The filter item first offers a guide update through the helper and opens the filters only
     * when no update flow took over.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                if (!mUpdateHelper.tryUpdate()) {
                    showPlaceFilterActivity();
                }
                return true;

            case R.id.action_save:
                // The orientation stays locked while the confirmation dialog is open and is
                // unlocked when it is dismissed, whichever button was pressed.
                if (mSelectionHelper.shouldShowNoSelectionWarning()) {
                    ActivityHelper.lockOrientation(getActivity());
                    getDialogManager().showQuestion(null, mSelectionHelper.noSelectionWarning, getString(R.string.dialog_yes), getString(R.string.dialog_no), null).setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                finishWithResult();
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
                } else {
                    finishWithResult();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the current selection to the caller with RESULT_OK and closes the screen.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        mSelectionHelper.addToIntent(result);
        getActivity().setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Opens the filter screen with the current options, falling back to the defaults and then to
     * empty options; the result comes back through onActivityResult under
     * REQUEST_CODE_PLACE_FILTER.
     */
    private void showPlaceFilterActivity() {
        PlaceFilterConfig placeFilterConfig = new PlaceFilterConfig.Builder().setGuideId(mGuide.getGuideId()).setPath("/" + mGuide.getGuideId() + "/").setDescendPath(true).setPersistChanges(true).setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.FACILITY_TYPES, PlaceFilterSection.TRIPS, PlaceFilterSection.DISTANCE).build();
        PlaceFilterActivity.show(placeFilterConfig, mPlaceFilterOptions != null ? mPlaceFilterOptions : (mDefaultPlaceFilterOptions != null ? mDefaultPlaceFilterOptions : new PlaceFilterOptions.Builder().build()), mPlaceFilterOptionsWhitelist, "map", mGuide.getLanguage(), getPrimaryColor(), this, REQUEST_CODE_PLACE_FILTER);
    }

    /**
     * Keeps the suggestion dropdown tied to the search field's focus: it closes on blur and
     * reopens, with completion, on focus.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.search_view && mSearchAutoCompleteTextView != null) {
            if (!hasFocus && mSearchAutoCompleteTextView.isPopupShowing()) {
                mSearchAutoCompleteTextView.dismissDropDown();
            } else if (hasFocus) {
                mSearchAutoCompleteTextView.showDropDown();
                mSearchAutoCompleteTextView.performCompletion();
            }
        }
    }

    /**
     * Called first in onCreateView, before other views are looked up.
     */
    private void applySurfaceViewClippingFix() {
        // Adds a dummy child view to the content view to work around clipping of its SurfaceView child.
        ViewGroup mapContainer = (ViewGroup) mContentView;
        View dummyView = new View(getActivity());
        mapContainer.addView(dummyView);
    }

    /**
     * Builds the combined search adapter; it runs from onMapViewCreated and again after the first
     * data load, when mIsFullOfflineMapAvailable is known.
     */
    private void initPlaceSearch() {
        mSearchAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_field);
        // attach event listener
        mSearchAutoCompleteTextView.setOnItemClickListener(this);
        // Three providers are combined. The address search may go online only when no full offline
        // map is present, and elnevia is limited to the guide boundaries when they are known.
        mMapSearchAdapter = new MapSearchAdapter(new PlaceSearchAggregator(new SkobblerPlaceSearchProvider(mGuide.getCountryCode(), new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()), !mIsFullOfflineMapAvailable), new TwPoiPlaceSearchProvider(new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()), mGuide), new ElneViaPlaceSearchProvider(new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()), mBoundaries != null ? mBoundaries.toBoundingBox() : null)), mSearchAutoCompleteTextView, getActivity());
        mMapSearchAdapter.setTakeOverButtonClickListener(this);
        mSearchAutoCompleteTextView.setAdapter(mMapSearchAdapter);
        // Suggestions are requested only from the third typed character onward.
        mSearchAutoCompleteTextView.setThreshold(3);
    }

    /**
     * Changes are persisted only when there is no parent chapter, or when the parent is a POI and
     * the chapter is not virtual; the flag decides whether saved options are restored and deleted.
     */
    private PlaceFilterConfig newPlaceFilterConfig() {
        return new PlaceFilterConfig.Builder()
                .setGuideId(mGuide.getGuideId())
                .setPath("/" + mGuide.getGuideId() + "/")
                .setDescendPath(true)
                .setPersistChanges(mParentChapter == null || (mParentChapter.isPoi() && !mIsVirtualChapter))
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES,
                        PlaceFilterSection.FACILITY_TYPES,
                        PlaceFilterSection.TRIPS,
                        PlaceFilterSection.DISTANCE)
                .build();
    }

    /**
     * An ad is shown only when no preview card covers the bottom of the screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Restarts the ad rotation or slides the native ad back in when no preview is showing.
        if (!mPreviewAdapter.isShowing()) {
            if (!mNativeAdsEnabled) {
                mAdPresenter.startAdRotation();
            } else {
                animateNativeAdShown(mNativeAdContainer);
            }
        }
        AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), mGuide, mCurrentChapter);
    }

    /**
     * Results without extras are only logged; a filter result replaces the options, reloads the
     * visible area and updates the overlay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || data.getExtras() == null) {
            TwLog.w(getClass(), "Received result with no extras!");
        } else {
            switch (requestCode) {
                case REQUEST_CODE_PLACE_FILTER:
                    setPlaceFilterOptions(PlaceFilterActivity.getResult(data));
                    loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
                    updateFilterOptionsAppliedOverlay(false);
                    break;
            }
        }
    }

    /**
     * Changing the trip filters allows the trip day route to be drawn again and removes a trip day
     * route that is still showing, because it may belong to a trip that is no longer selected.
     */
    private void setPlaceFilterOptions(PlaceFilterOptions options) {
        if (mPlaceFilterOptions != null && !mPlaceFilterOptions.tripFilterOptions.equals(options.tripFilterOptions)) {
            mRefreshTripDayRoute = true;
            if (mDisplayedRoute != null && mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION) {
                getMapProvider().dismissCurrentRoute(false);
            }
        }
        mPlaceFilterOptions = options;

        // Returning to the defaults also drops the virtual chapter state, the whitelist and the
        // location id restriction.
        if (mPlaceFilterOptions != null && mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions)) {
            mIsVirtualChapter = false;
            mPlaceFilterOptionsWhitelist = null;
            mLocationIds = null;
        }
    }

    /**
     * Shows the filters-applied overlay when the map is limited by location ids or by non-default
     * filters; it is never shown when the map was opened from a detail screen.
     */
    private void updateFilterOptionsAppliedOverlay(boolean delay) {
        if (isViewDestroyed()) {
            return;
        }
        if (mOpenedFromDetail) {
            mPlaceFiltersAppliedOverlay.setVisibility(View.GONE);
        } else {
            final boolean showOverlay = mLocationIds != null || (mPlaceFilterOptions != null && mDefaultPlaceFilterOptions != null && !mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions));

            // The delayed variant waits 250 ms and checks the view again before touching it.
            if (!delay) {
                mPlaceFiltersAppliedOverlay.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
            } else {
                mPlaceFiltersAppliedOverlay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed() && mPlaceFiltersAppliedOverlay != null) {
                            mPlaceFiltersAppliedOverlay.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
                        }
                    }
                }, 250);
            }
        }
    }

    /**
     * Shows zoom level and center when the map debug preference is on; the text is updated only
     * while the provider is initialized.
     */
    private void updateDebugOverlay() {
        if (isViewDestroyed()) {
            return;
        }

        boolean enabled = UserSharedPreferences.get().showMapDebugOverlay();
        if (!enabled) {
            mDebugOverlay.setVisibility(View.GONE);
        } else {
            mDebugOverlay.setVisibility(View.VISIBLE);
            MapProvider provider = getMapProvider();
            if (provider != null && provider.isInitialized()) {
                Location centerLocation = provider.getMapCenterLocation();
                mDebugOverlay.setText("Zoom level = " + provider.getCurrentZoomLevel() + "\nCenter = " + centerLocation.getLatitude() + ", " + centerLocation.getLongitude());
            }
        }
    }

    /**
     * Uses the fragment's guide or the current chapter's guide to show the preview restriction
     * dialog; a database error leaves the guide null and shows nothing.
     */
    private void upgradeGuide() {
        Guide guide = null;

        try {
            if (mGuide != null) {
                guide = mGuide;
            } else if (mCurrentChapter != null) {
                guide = mCurrentChapter.getGuide();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (guide != null) {
            showPreviewRestrictionInfoDialog(guide, true, false);
        }
    }

    private ImageView mCompass;
    private TextView mDebugOverlay;

    /**
     * Finds the map, controls and preview views, wires their click listeners and creates the
     * preview adapter; called from onCreateView before any data is loaded.
     */
    private void setUpMapContainer() {
        mMapContainer = (ViewGroup) findViewById(R.id.MapActivity_MapWidgetContainer);
        mMapControlsContainer = (ViewGroup) findViewById(R.id.MapFragment_MapControlsContainer);
        mPreviewContainer = (ViewGroup) findViewById(R.id.MapActivity__Preview);
        mPreviewContainer.findViewById(R.id.MapLocationPreview_LocationContainer).setOnClickListener(this);
        View routingTransportMethodContainer = mPreviewContainer.findViewById(R.id.Routing_TransportTypeContainer);
        mRoutingStartingPointLabel = (TextView) mPreviewContainer.findViewById(R.id.Routing_StartingPoint_Label);
        mPreviewContainer.findViewById(R.id.Routing_StartingPoint).setOnClickListener(this);
        // Index order walking, cycling, driving matches SUPPORTED_TRANSPORT_TYPES, and the tag is
        // read back in onClick.
        mTransportTypeButtons = new ImageView[3];
        mTransportTypeButtons[0] = (ImageView) routingTransportMethodContainer.findViewById(R.id.Routing_TransportTypeWalking);
        mTransportTypeButtons[0].setTag(MapProvider.TransportType.PEDESTRIAN);
        mTransportTypeButtons[1] = (ImageView) routingTransportMethodContainer.findViewById(R.id.Routing_TransportTypeCycling);
        mTransportTypeButtons[1].setTag(MapProvider.TransportType.BICYCLE_FASTEST);
        mTransportTypeButtons[2] = (ImageView) routingTransportMethodContainer.findViewById(R.id.Routing_TransportTypeDriving);
        mTransportTypeButtons[2].setTag(MapProvider.TransportType.CAR_FASTEST);

        // The preview adapter needs mSelectionHelper, so parseArguments has to run before this.
        mPreviewAdapter = new PlaceMapPreviewAdapter(mGuide, mPreviewContainer, mSelectionHelper.selectionEnabled);

        for (ImageView transportTypeButton : mTransportTypeButtons) {
            transportTypeButton.setOnClickListener(this);
        }

        mPreviewContainer.findViewById(R.id.Fab_Route).setOnClickListener(this);
        mPreviewContainer.findViewById(R.id.Fab_Select).setOnClickListener(this);

        mFabLocateMe = (ImageView) findViewById(R.id.Fab_LocateMe);
        mFabPinSwitch = (ImageView) findViewById(R.id.Fab_PinSwitch);

        // In selection mode the locate-me and pin-switch buttons are hidden.
        if (mSelectionHelper.selectionEnabled) {
            findViewById(R.id.Fab_LocateMeContainer).setVisibility(View.GONE);
            findViewById(R.id.Fab_PinSwitchContainer).setVisibility(View.GONE);
        }

        mCompass = (ImageView) findViewById(R.id.MapFragment_Compass);

        Drawable tripSelectorDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_tw_suitcase_white_small).mutate();
        tripSelectorDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.map_transport_type_container_icon_color), PorterDuff.Mode.MULTIPLY);

        // Mouse zoom buttons are only wired on Chrome OS devices and hidden elsewhere.
        if (DeviceInfo.IS_CHROME_OS) {
            mMouseZoomIn = findViewById(R.id.mouse_zoom_in);
            mMouseZoomIn.setOnClickListener(this);
            mMouseZoomOut = findViewById(R.id.mouse_zoom_out);
            mMouseZoomOut.setOnClickListener(this);
        } else {
            findViewById(R.id.mouse_zoom_controls).setVisibility(View.GONE);
        }

        // The overlay opens the filter screen and its close button resets all filters.
        mPlaceFiltersAppliedOverlay = findViewById(R.id.filters_applied_overlay);
        mPlaceFiltersAppliedOverlay.setOnClickListener(this);
        updateFilterOptionsAppliedOverlay(false);
        mPlaceFiltersAppliedOverlay.findViewById(R.id.filters_applied_overlay_close).setOnClickListener(this);
    }

    /**
     * Registers the button and location listeners, then lets setMapProvider either initialize the
     * provider or display its map right away.
     */
    private void prepareMapProvider() {

        MapProviderFactory.MapProviderName preferredProviderName = MapProviderFactory.getSelectedMapProviderName();

        mFabPinSwitch.setOnClickListener(this);
        mFabLocateMe.setOnClickListener(this);
        LocationManager.getInstance().addListener(this);

        setMapProvider(preferredProviderName);
    }

    /**
     * Reparses the new arguments, or the original ones when none are given, and restarts provider
     * setup behind the waiting dialog.
     */
    @Override
    public void onNewIntent(Bundle arguments) {
        super.onNewIntent(arguments);

        parseArguments(arguments == null ? getArguments() : arguments);

        showWaitingDialog(true);

        prepareMapProvider();
    }

    /**
     * Saved state takes precedence for keys that onSaveInstanceState writes; the guide, chapters,
     * item numbers, detail flags and preselected facility are always read from the fragment
     * arguments.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle source = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (source != null) {
            mSelectionHelper = SelectionHelper.fromArguments(source);
            mGuide = (Guide) getArguments().getSerializable(KEY_CURRENT_GUIDE);
            mGuide = mGuide == null ? DataController.getInstance().getCurrentGuide() : mGuide;
            mCurrentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_SERVER_SIDE_CHAPTER);
            // Without an explicit chapter the guide's own chapter equivalent is used, so
            // mCurrentChapter is not null after this.
            mCurrentChapter = mCurrentChapter == null ? mGuide.getSscEquivalent() : mCurrentChapter;
            mParentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_PARENT_CHAPTER);
            mLocationIds = source.getIntegerArrayList(KEY_LOCATION_IDS);
            mShowItemNumbers = getArguments().getBoolean(KEY_SHOW_ITEM_NUMBER, false);
            mOpenedFromDetail = getArguments().getBoolean(KEY_OPENED_FROM_DETAIL, false);
            mPreselectedLocationId = source.getInt(KEY_PRESELECTED_LOCATION_ID, 0);
            mPreselectedPlaceListItem = (PlaceListItem) source.get(KEY_PRESELECTED_PLACE_LIST_ITEM);
            mRouteToSelectedOnOpen = source.getBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, false);
            mCenterOnUserOnOpen = source.getBoolean(KEY_CENTER_ON_USER_ON_OPEN);
            mDefaultPlaceFilterOptions = (PlaceFilterOptions) source.getSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS);
            mPlaceFilterOptions = (PlaceFilterOptions) source.getSerializable(KEY_PLACE_FILTER_OPTIONS);
            mPreselectedFacility = (Facility) getArguments().getSerializable(KEY_PRESELECTED_FACILITY);
            mPendingShowRouteFromMapPoint = source.getBoolean(KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT);
            mIsVirtualChapter = source.getBoolean(KEY_IS_VIRTUAL_CHAPTER, false);
            mPlaceFilterOptionsWhitelist = (PlaceFilterOptions) source.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST);
            mOpenLimitedDetail = getArguments().getBoolean(KEY_OPEN_LIMITED_DETAIL, false);

            // At most one preselection becomes the highlight, in the order trip item, location id,
            // facility, and each only when its highlight field is still empty.
            if (mHighlightedTripItem == null && mPreselectedPlaceListItem != null) {
                mHighlightedTripItem = mPreselectedPlaceListItem;
            } else if (mHighlightedPoi == 0 && mPreselectedLocationId != 0) {
                mHighlightedPoi = mPreselectedLocationId;
            } else if (mHighlightedFacility == null && mPreselectedFacility != null) {
                mHighlightedFacility = mPreselectedFacility;
            }
        }
    }

    /**
     * Stores the preselection, filter and selection state that parseArguments reads back from
     * saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_PRESELECTED_PLACE_LIST_ITEM, mPreselectedPlaceListItem);
        outState.putInt(KEY_PRESELECTED_LOCATION_ID, mPreselectedLocationId);
        outState.putBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, mRouteToSelectedOnOpen);
        outState.putBoolean(KEY_CENTER_ON_USER_ON_OPEN, mCenterOnUserOnOpen);
        // The ids are copied into a new ArrayList, which is the type the bundle accepts.
        if (mLocationIds != null) {
            outState.putIntegerArrayList(KEY_LOCATION_IDS, new ArrayList<>(mLocationIds));
        }
        outState.putSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS, mDefaultPlaceFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
        outState.putSerializable(KEY_IS_VIRTUAL_CHAPTER, mIsVirtualChapter);
        mSelectionHelper.saveState(outState);
    }

    /**
     * Reloads map data for the given box, where null requests data without a box restriction, as
     * in the first load.
     */
    protected void loadMapDataAsync(final BoundingBox boundingBox) {
        // Cancelling before debouncing keeps a stale task from delivering results for an old area.
        cancelLoading();

        // Only the last call within one second runs; the run checks that the fragment still has a
        // view and is attached.
        mLazyLoadingDebouncer.debounce(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed() || !isAdded()) {
                    return;
                }

                mIsLoadingMapData = true;
                mLazyLoadingIndicator.setVisibility(View.VISIBLE);
                mLazyLoadingIndicator.animate().alpha(1).setDuration(250).setInterpolator(new AccelerateInterpolator()).start();

                Asyncer.doAsync(new Callable<PlaceFilterOptionsLoadedEvent>() {
                    @Override
                    public PlaceFilterOptionsLoadedEvent call() throws Exception {
                        // Filter options are loaded only until defaults exist; later loads return
                        // null and skip this step.
                        if (mDefaultPlaceFilterOptions == null) {
                            PlaceFilterConfig config = newPlaceFilterConfig();
                            return new PlaceFilterOptionsLoadedEvent(PlaceFilterOptionsLoadedEvent.getCallerId(MapFragment.this), PlaceFilterActivity.loadSavedOptions(mGuide.getGuideId()), PlaceFilterActivity.loadDefaultOptions(config, getLanguage()));
                        }
                        return null;
                    }
                }, new Consumer<PlaceFilterOptionsLoadedEvent>() {
                    @Override
                    public void consume(@Nullable PlaceFilterOptionsLoadedEvent result) {
                        if (result != null) {
                            onEventMainThread(result);
                        }
                        // The task is built after the filter options are resolved, so it uses the
                        // current mPlaceFilterOptions; its result arrives as a MapDataLoadedEvent.
                        if (!isViewDestroyed() && getMapProvider().isInitialized()) {
                            mLoadMapDataTask = new LazyLoadMapDataTask(mGuide, mParentChapter, mCurrentChapter, mLocationIds, mHighlightedPoi, mHighlightedFacility != null ? mHighlightedFacility.getId() : 0, mHighlightedTripItem != null ? mHighlightedTripItem.getPlaceListItemId() : null, LocationManager.getInstance(), mOpenedFromDetail, getResources().getBoolean(R.bool.map_show_all_tracks_on_top_level), getResources().getBoolean(R.bool.map_show_parent_tracks_on_poi_detail), boundingBox, getMapProvider().getCurrentZoomLevel(), mPlaceFilterOptions, true);
                            Asyncer.doAsync(mLoadMapDataTask);
                        }
                    }
                });
            }
        });
    }

    /**
     * Clearing the loading flag makes onEventMainThread ignore a late event from the cancelled
     * task.
     */
    private void cancelLoading() {
        if (mLoadMapDataTask != null) {
            mLoadMapDataTask.cancel();
            mLoadMapDataTask = null;
            mIsLoadingMapData = false;
        }
    }

    /**
     * Pending debounced runs are removed before the view references are dropped, so none of them
     * touch released views.
     */
    @Override
    public void onDestroyView() {
        if (mMapSearchAdapter != null) {
            mMapSearchAdapter.onDestroy();
        }
        mLazyLoadingDebouncer.removeCallbacks();
        mSearchFieldDebouncer.removeCallbacks();
        if (mNativeAdView != null) {
            mNativeAdView.destroy();
            mNativeAdView = null;
        }
        Arrays.fill(mTransportTypeButtons, null);
        mTransportTypeButtons = null;
        mFacilities = null;
        mMapControlsContainer = null;
        mPreviewContainer = null;
        mRoutingStartingPointLabel = null;
        mAdPresenter = null;
        mSearchView = null;
        mFabPinSwitch = null;
        mFabLocateMe = null;
        mMapContainer = null;
        mMouseZoomIn = null;
        mMouseZoomOut = null;
        mPlaceFiltersAppliedOverlay = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        removeTutorialOverlays(true);
    }

    /**
     * The provider is destroyed here unless destroyMapProviderDelayed has already done it.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        LocationManager.getInstance().removeListener(this);

        cancelLoading();

        // The flag is false once the delayed destroy after back or up navigation has run.
        if (destroyMapProviderInOnDestroy) {
            getMapProvider().destroy();
        }

        super.onDestroy();
    }

    /**
     * In selection mode the screen leaves with a slide-down transition.
     */
    @Override
    public void finish() {
        super.finish();

        if (mSelectionHelper.selectionEnabled) {
            Activities.transitionSlideDown(getActivity());
        }
    }

    /**
     * Stops the ads and, when no preview is showing, resets the controls so they are not left
     * raised for a banner that is gone.
     */
    @Override
    public void onStop() {
        if (!mNativeAdsEnabled) {
            mAdPresenter.stopAdRotation();
        } else {
            animateNativeAdHidden(mNativeAdContainer);
        }
        if (!mPreviewAdapter.isShowing()) {
            mMapControlsContainer.setTranslationY(0);
        }
        super.onStop();
    }

    /**
     * Starts the native ad, analytics, location updates and sensors, then brings the map back
     * according to the provider state.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mNativeAdView != null) {
            mNativeAdView.resume();
        }

        AnalyticsManager.getInstance().logScreenView(mSelectionHelper.selectionEnabled ? StaticScreenView.SELECT_FROM_MAP : StaticScreenView.MAP, getActivity());

        dismissWaitingDialog();
        LocationManager.getInstance().addListener(this);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor sensor2 = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


        mAccelerometerListener = new AccelerometerListener();
        // A missing sensor or a failed registration leaves its listener null, so onPause skips
        // unregistering it and the compass works with fewer inputs.
        if (sensor == null || !mSensorManager.registerListener(mAccelerometerListener, sensor, SensorManager.SENSOR_DELAY_UI)) {
            TwLog.d(getClass(), "registration of acceleration sensor failed");
            mAccelerometerListener = null;
        }

        mMagneticFieldListener = new MagneticFieldListener();
        if (sensor2 == null || !mSensorManager.registerListener(mMagneticFieldListener, sensor2, SensorManager.SENSOR_DELAY_UI)) {
            TwLog.d(getClass(), "registration of magnetic field sensor failed");
            mMagneticFieldListener = null;
        }

        clearSearchViewFocus();

        MapProvider mapProvider = getMapProvider();
        // While the provider is initializing or data is loading, the running callbacks finish the
        // setup.
        if (mapProvider.isInitializing() || mIsLoadingMapData) {
            return;
        }

        // Proceed only when the MapProvider isn't initialized yet
        if (!mapProvider.isInitialized()) {
            showWaitingDialog(true);
            prepareMapProvider();
        } else {
            // An initialized provider is resumed; the map view is redisplayed when the container
            // is empty or the provider has no view.
            mapProvider.resume();

            // Re-display map with previous MapProvider state
            final ViewGroup mapLayout = mMapContainer;
            // Otherwise the data is reloaded: the first load uses no box and shows the waiting
            // dialog, while later loads refresh the visible box.
            if (mapLayout.getChildCount() == 0 || !mapProvider.isMapViewCreated()) {
                showWaitingDialog(true);
                displayMapOrThrow();
            } else {
                if (!mIsLoadingMapData && !mInitialMapDataShown) {
                    showWaitingDialog(true);
                    loadMapDataAsync(null);
                } else {
                    loadMapDataAsync(mapProvider.getCurrentBoundingBox());
                }
            }
        }
    }

    /**
     * Half a second after zoomToSpan, checks whether the zoom is below the level at which markers
     * are drawn and, if so, centers on the initial box at that level; the negated comparison also
     * fires when the zoom is not a number.
     */
    private void confirmMarkersVisible() {
        if (isViewDestroyed() || mInitialMapBoundingBox == null) {
            return;
        }

        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed() || mInitialMapBoundingBox == null) {
                    return;
                }

                MapProvider provider = getMapProvider();
                if (provider != null) {
                    float zoomLevel = provider.getCurrentZoomLevel();
                    float minimumZoomLevel = provider.getMinimumZoomLevelForMarkerVisibility();
                    if (!(zoomLevel >= minimumZoomLevel)) {
                        Location center = mInitialMapBoundingBox.getCenterLocation();
                        provider.centerOnLocation(center, false);
                        provider.setZoomLevel(minimumZoomLevel, false);
                    }
                }
            }
        }, 500);
    }

    /**
     * Cancels loading, pauses the ad and the provider, stops location and sensor updates, and
     * remembers the visible box for the next onMapViewCreated.
     */
    @Override
    public void onPause() {
        cancelLoading();

        if (mNativeAdView != null) {
            mNativeAdView.pause();
        }

        LocationManager.getInstance().removeListener(this);

        if (mMagneticFieldListener != null) {
            mSensorManager.unregisterListener(mMagneticFieldListener);
        }

        if (mAccelerometerListener != null) {
            mSensorManager.unregisterListener(mAccelerometerListener);
        }

        MapProvider mapProvider = getMapProvider();
        if (mapProvider.isInitialized()) {
            mapProvider.pause();
            if (mapProvider.isMapViewCreated()) {
                mSavedBoundingBox = mapProvider.getCurrentBoundingBox();
            }
        }

        super.onPause();
    }

    /**
     * Maps a location type to a zoom level, for example ISLAND gives 10 and any unlisted type
     * gives the POI level 18.
     */
    public int getZoomLevelForLocationType(LocationTypeLabel type) {
        switch (type) {
            case COUNTRY:
                return DEFAULT_ZOOM_LEVEL_COUNTRY;
            case REGION:
            case SUBREGION:
            case ISLAND:
                return DEFAULT_ZOOM_LEVEL_REGION;
            case CITY:
                return DEFAULT_ZOOM_LEVEL_CITY;
            default:
                return DEFAULT_ZOOM_LEVEL_POI;
        }
    }

    /**
     * Centers on the last known location when it lies inside the guide boundaries and otherwise
     * asks before jumping there; without a location the dialog retries once with showDialog false,
     * so no second dialog follows.
     */
    private void moveToCurrentPosition(boolean showDialog) {
        final LocationManager locationManager = LocationManager.getInstance();
        final Location location = locationManager.getLastKnownLocation();
        if (location != null) {
            getMapProvider().notifyLocationChanged(location);
            if (isLocationInsideBoundaries(location.getLatitude(), location.getLongitude())) {
                getMapProvider().centerOnLocation(location, true);
            } else {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            getMapProvider().setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
                            getMapProvider().centerOnLocation(location, true);
                            Toast.makeText(getActivity(), R.string.map_follow_user_hint, Toast.LENGTH_LONG).show();
                        }
                    }
                };

                getDialogManager().showQuestion(getString(R.string.dialog_info_title), getString(R.string.common_current_location_far_from_guide), getString(R.string.dialog_yes), getString(R.string.dialog_no)).setOnClickListener(listener);
            }
        } else if (showDialog) {
            LocationRequiredDialog dialog = new LocationRequiredDialog(locationManager, getActivity(), null);

            dialog.checkLocationAvailability(true, false, new Runnable() {
                @Override
                public void run() {
                    moveToCurrentPosition(false);
                }
            });
        }
    }

    /**
     * True while the provider follows the user and the compass is visible; onLocateMeClicked
     * switches it.
     */
    private boolean mIsFollowingUser;

    /**
     * Each click first hides the keyboard, then dispatches on the view id.
     */
    @Override
    public void onClick(View v) {
        clearSearchViewFocus();
        TwLog.v(getClass(), "DDEBUG onClick map");
        switch (v.getId()) {

            case R.id.Fab_LocateMe:
                onLocateMeClicked();
                break;

            case R.id.Fab_PinSwitch:
                // The pin switch inverts the provider's current marker visibility and shows a
                // matching black or grey icon.
                boolean showPins = !getMapProvider().areMarkersVisible();
                mFabPinSwitch.setImageResource(showPins ? R.drawable.ic_place_black_24dp : R.drawable.ic_place_grey400_24dp);
                getMapProvider().showMarkers(showPins);
                break;

            case R.id.Fab_Route:
                onRouteClicked();
                break;

            case R.id.Fab_Select:
                onSelectionToggled();
                break;

            // Tapping the preview runs the action chosen by the last tap callback; a database
            // error is logged and nothing opens.
            case R.id.MapLocationPreview_LocationContainer:
                try {
                    handleMapPreviewAction(mMapPreviewAction);
                } catch (SQLException sqlException) {
                    TwLog.w(getClass(), "Could not open Detail screen!", sqlException);
                }
                break;

            case R.id.Routing_StartingPoint:
                // The starting point label switches between the user location and a point picked
                // on the map; a trip day route does not react.
                if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.USER_LOCATION) {
                    startRoutingFromAnyMapPoint();
                } else if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.OTHER_LOCATION) {
                    startRoutingFromUserLocation();
                }
                break;

            case R.id.Routing_TransportTypeWalking:
            case R.id.Routing_TransportTypeCycling:
            case R.id.Routing_TransportTypeDriving:
                MapProvider.TransportType type;
                type = (MapProvider.TransportType) v.getTag();
                // Stores the chosen type as preference, then redraws the displayed route, which
                // reads that preference in showRoute.
                updateTransportMethodSelection(type);
                updateRoute();
                break;

            case R.id.ServerSideChapterActivity_UpgradeBtn:
                upgradeGuide();
                break;

            case R.id.filters_applied_overlay:
                showPlaceFilterActivity();
                break;

            case R.id.filters_applied_overlay_close:
                // Closing the overlay resets to the defaults, deletes saved options when filter
                // changes are persisted and reloads the visible area.
                mLocationIds = null;
                PlaceFilterConfig config = newPlaceFilterConfig();
                setPlaceFilterOptions(mDefaultPlaceFilterOptions);
                if (config.persistChanges) {
                    PlaceFilterActivity.deleteSavedOptions(mGuide.getGuideId());
                }
                loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
                updateFilterOptionsAppliedOverlay(true);
                break;

            case R.id.mouse_zoom_in:
                MapProvider provider = getMapProvider();
                // Mouse buttons step the zoom by one level with animation.
                provider.setZoomLevel(provider.getCurrentZoomLevel() + 1, true);
                break;
            case R.id.mouse_zoom_out:
                MapProvider zoomMapProvider = getMapProvider();
                zoomMapProvider.setZoomLevel(zoomMapProvider.getCurrentZoomLevel() - 1, true);
                break;

            case R.id.takeover_button:
                // Copies the suggestion's name into the field and the query without submitting, so
                // the user can refine it.
                final PlaceSearchResult takeoverResult = (PlaceSearchResult) v.getTag();
                mSearchAutoCompleteTextView.setText(takeoverResult.getName());
                mSearchView.setQuery(takeoverResult.getName(), false);
                break;
        }
    }

    /**
     * Toggles selection of the highlighted place; an unsaved pin is first saved into a trip and
     * then selected, and the preview adapter is toggled in every case.
     */
    private void onSelectionToggled() {
        PlaceId selectionItemId;
        if (mHighlightedTripItem != null) {
            // Trip items carry their location id when they are a location and 0 otherwise, plus
            // their item id.
            selectionItemId = new PlaceId(mHighlightedTripItem.getType(), mHighlightedTripItem.isLocation() ? mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_ID) : 0, mHighlightedTripItem.getPlaceListItemId());
            mSelectionHelper.toggleSelection(selectionItemId);
        } else if (mHighlightedPoi != 0) {
            selectionItemId = new PlaceId(PlaceListItemType.GARSAVEX_LOCATION, mHighlightedPoi);
            mSelectionHelper.toggleSelection(selectionItemId);
        } else {
            if (mUnsavedPinName != null || mUnsavedAddressPin != null) {
                // Save the unsaved pin first, then select it
                final String pinName;
                // An address result becomes "name, boundary", so "Main St 5" with boundary
                // "Springfield" gives "Main St 5, Springfield"; other search results get an empty
                // address, and dropped pins get none.
                final String pinAddress;
                final PlaceItemPinType pinType;
                if (mUnsavedAddressPin != null) {
                    String addressBoundary = mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS ? ((SkobblerPlaceSearchResult) mUnsavedAddressPin).getAddressBoundary() : null;
                    pinName = mUnsavedAddressPin.getName();
                    if (mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS) {
                        pinAddress = addressBoundary != null ? pinName + ", " + addressBoundary : pinName;
                    } else {
                        pinAddress = "";
                    }
                    pinType = PlaceItemPinType.HOUSE;
                } else {
                    pinName = mUnsavedPinName;
                    pinAddress = null;
                    pinType = PlaceItemPinType.DEFAULT;
                }
                // The pin is created off the main thread at mLastTappedLocation, which is why that
                // field is volatile.
                Asyncer.doAsync(new Callable<PlaceListToPlaceListItem>() {
                    @Override
                    public PlaceListToPlaceListItem call() throws Exception {
                        PlaceListToPlaceListItem result;
                        result = TripPlannerDataHelper.createCustomPin(pinType, pinName, mLastTappedLocation.getLatitude(), mLastTappedLocation.getLongitude(), pinAddress, null, mGuide, UserAccountManager.getInstance().getSignedInUserId(), getApplicationContext(), mUnsavedAddressPin != null);
                        return result;
                    }
                }, new Consumer<PlaceListToPlaceListItem>() {
                    @Override
                    public void consume(@Nullable PlaceListToPlaceListItem input) {
                        // The new pin's trip is added to both default and active trip filters, so
                        // the pin stays visible and the overlay does not count it as a filter
                        // change.
                        Set<TripFilterOption> tripFilterOptions = new HashSet<>(mDefaultPlaceFilterOptions.tripFilterOptions);
                        TripFilterOption filterOption = new TripFilterOption(input.getPlaceList().getPlaceListId(), true, Collections.emptyList());
                        tripFilterOptions.add(filterOption);
                        mDefaultPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions).setTripFilterOptions(tripFilterOptions).build();
                        Set<TripFilterOption> placeFilterTripOptions = new HashSet<>(mPlaceFilterOptions.tripFilterOptions);
                        placeFilterTripOptions.add(filterOption);
                        mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions).setTripFilterOptions(placeFilterTripOptions).build();
                        PlaceId itemId = new PlaceId(PlaceListItemType.PIN, 0, input.getPlaceListItem().getPlaceListItemId());
                        mSelectionHelper.toggleSelection(itemId);
                        mUnsavedAddressPin = null;
                        mUnsavedPinName = null;

                        // The local maps are updated by hand and passed to the provider, which
                        // shows the new pin without a reload.
                        List<PlaceListItem> items = mListItemMap.get(input.getPlaceList());
                        if (items == null) {
                            items = new ArrayList<>();
                        }
                        items.add(input.getPlaceListItem());
                        mListItemMap.put(input.getPlaceList(), items);
                        mItemListMap.put(input.getPlaceListItem(), Collections.singletonList(input.getPlaceList()));

                        // The maps are updated even when the view is gone; only the provider and
                        // overlay calls need a view.
                        if (!isViewDestroyed()) {
                            getMapProvider().setTrips(mListItemMap);
                            getMapProvider().setSelectedTripItem(input.getPlaceListItem());

                            updateFilterOptionsAppliedOverlay(true);
                        }
                    }
                });
            } else {
                // No highlight and no unsaved pin leaves nothing to select, so an error toast is
                // shown.
                showGenericErrorToast();
            }
        }

        mPreviewAdapter.toggleSelection();
    }

    /**
     * When the map came from a detail screen and the user highlighted a different item than the
     * preselected one, a preview tap only hides the preview instead of acting.
     */
    private void handleMapPreviewAction(@NonNull final MapPreviewAction currentAction) throws SQLException {
        MapPreviewAction actionToHandle;

        // Only hide the preview if another item than the one the detail screen was opened for is highlighted
        if (mOpenedFromDetail && ((mPreselectedLocationId != 0 && mPreselectedLocationId != mHighlightedPoi) || (mPreselectedPlaceListItem != null && !mPreselectedPlaceListItem.equals(mHighlightedTripItem)))) {
            actionToHandle = MapPreviewAction.HIDE_PREVIEW;
        } else {
            actionToHandle = currentAction;
        }

        switch (actionToHandle) {

            case HIDE_PREVIEW:
                hideMapPreview();
                break;

            case SHOW_LOCATION_UNAVAILABLE_WARNING:
                getDialogManager().showInfo(getString(R.string.trip_planner_place_unavailable));
                break;

            case OPEN_POI_DETAIL:
                // Without a current location in the preview adapter the preview is closed.
                if (mPreviewAdapter.getCurrentLocation() == null) {
                    hideMapPreview();
                    return;
                }
                PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
                // Locked restricted POIs lead to the upgrade dialog; from a detail screen the map
                // just finishes back to it.
                if (mPreviewAdapter.getCurrentLocation().isPreviewRestrictable() && restrictionManager.isGuideRestricted() && restrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
                    upgradeGuide();
                } else {
                    if (mOpenedFromDetail) {
                        finish();
                    } else {
                        Asyncer.doAsync(new OpenPoiAsync(getActivity(), mPreviewAdapter.getCurrentLocation(), 0, "", mGuide, mCurrentChapter, mAllPois, 0, mSelectionHelper.selectionEnabled));
                    }
                }
                break;

            case SAVE_CUSTOM_PIN:
            case SAVE_ADDRESS_PIN:
                final String pinName;
                final String pinAddress;
                final PlaceItemPinType pinType;
                // currentAction is checked rather than actionToHandle, but both are equal here
                // because the override only ever yields HIDE_PREVIEW.
                if (currentAction == MapPreviewAction.SAVE_ADDRESS_PIN) {
                    String addressBoundary = mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS ? ((SkobblerPlaceSearchResult) mUnsavedAddressPin).getAddressBoundary() : null;
                    pinName = mUnsavedAddressPin.getName();
                    if (mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS) {
                        pinAddress = addressBoundary != null ? pinName + ", " + addressBoundary : pinName;
                    } else {
                        pinAddress = "";
                    }
                    pinType = PlaceItemPinType.HOUSE;
                } else {
                    pinName = mUnsavedPinName;
                    pinAddress = null;
                    pinType = PlaceItemPinType.DEFAULT;
                }
                // Same save sequence as onSelectionToggled, except that the saved pin is not
                // selected and its detail screen opens afterwards.
                Asyncer.doAsync(new Callable<PlaceListToPlaceListItem>() {
                    @Override
                    public PlaceListToPlaceListItem call() throws Exception {
                        PlaceListToPlaceListItem result;
                        result = TripPlannerDataHelper.createCustomPin(pinType, pinName, mLastTappedLocation.getLatitude(), mLastTappedLocation.getLongitude(), pinAddress, null, mGuide, UserAccountManager.getInstance().getSignedInUserId(), getApplicationContext(), mUnsavedAddressPin != null);
                        return result;
                    }
                }, new Consumer<PlaceListToPlaceListItem>() {
                    @Override
                    public void consume(@Nullable PlaceListToPlaceListItem input) {
                        Set<TripFilterOption> tripFilterOptions = new HashSet<>(mDefaultPlaceFilterOptions.tripFilterOptions);
                        TripFilterOption filterOption = new TripFilterOption(input.getPlaceList().getPlaceListId(), true, Collections.emptyList());
                        tripFilterOptions.add(filterOption);
                        mDefaultPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions).setTripFilterOptions(tripFilterOptions).build();
                        Set<TripFilterOption> placeFilterTripOptions = new HashSet<>(mPlaceFilterOptions.tripFilterOptions);
                        placeFilterTripOptions.add(filterOption);
                        mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions).setTripFilterOptions(placeFilterTripOptions).build();
                        mUnsavedAddressPin = null;
                        mUnsavedPinName = null;

                        List<PlaceListItem> items = mListItemMap.get(input.getPlaceList());
                        if (items == null) {
                            items = new ArrayList<>();
                        }
                        items.add(input.getPlaceListItem());
                        mListItemMap.put(input.getPlaceList(), items);
                        mItemListMap.put(input.getPlaceListItem(), Collections.singletonList(input.getPlaceList()));

                        if (!isViewDestroyed()) {
                            getMapProvider().setTrips(mListItemMap);
                            getMapProvider().setSelectedTripItem(input.getPlaceListItem());
                            updateFilterOptionsAppliedOverlay(true);
                            showPlaceDetailActivity(input.getPlaceList(), Collections.singletonList(input.getPlaceListItem()), input.getPlaceListItem());
                        }
                    }
                });
                break;

            case OPEN_TRIP_ITEM_DETAIL:
                PlaceList trip = getHighlightedTrip();
                // Opens trip item detail only when the item still belongs to a loaded trip.
                if (mHighlightedTripItem != null && trip != null) {
                    if (mOpenedFromDetail) {
                        finish();
                    } else {
                        showPlaceDetailActivity(trip, mListItemMap.get(trip), mHighlightedTripItem);
                    }
                }
                break;
        }
    }

    /**
     * Returns the key in mListItemMap for the last trip that contains the highlighted item, or
     * null when nothing is highlighted or no trip contains it.
     */
    private PlaceList getHighlightedTrip() {
        List<PlaceList> itemLists = mHighlightedTripItem != null ? mItemListMap.get(mHighlightedTripItem) : null;
        if (itemLists == null) {
            itemLists = Collections.emptyList();
        }
        PlaceList trip;

        if (!itemLists.isEmpty()) {
            // The match is by trip id so that the returned instance is the map's own key, which
            // mListItemMap.get needs.
            final UUID tripId = itemLists.get(itemLists.size() - 1).getPlaceListId();
            trip = CollectionUtils.find(mListItemMap.keySet(), new Predicate<PlaceList>() {
                @Override
                public boolean apply(@Nullable PlaceList input) {
                    return tripId.equals(input.getPlaceListId());
                }
            });
        } else {
            trip = null;
        }
        return trip;
    }

    /**
     * Applies loaded default and saved filter options; events requested by another fragment are
     * ignored through the caller id.
     */
    public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
        if (!event.isFor(this)) {
            return;
        }

        mDefaultPlaceFilterOptions = event.defaultOptions;
        // For a virtual chapter opened with a whitelist, the whitelist keeps its own location
        // types but takes distance, trip and facility limits from the defaults; after a recreation
        // this step is skipped.
        if (!isRecreatedAfterConfigChange() && mIsVirtualChapter && mPlaceFilterOptionsWhitelist != null && getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS_WHITELIST)) {
            mPlaceFilterOptionsWhitelist = new PlaceFilterOptions.Builder().setDistanceFilterOption(event.defaultOptions.distanceFilterOption).setTripFilterOptions(event.defaultOptions.tripFilterOptions).setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions).setLocationTypeFilterOptions(mPlaceFilterOptionsWhitelist.locationTypeFilterOptions).build();
        }
        // Saved options win when nothing is set yet and changes persist; otherwise unset options
        // fall back to defaults; only a virtual chapter on first creation with explicit filter
        // arguments builds defaults combined with the given location types.
        mPlaceFilterOptions = (mPlaceFilterOptions == null && newPlaceFilterConfig().persistChanges && event.savedOptions != null) ? event.savedOptions : isRecreatedAfterConfigChange() || !mIsVirtualChapter || mPlaceFilterOptions == null || !getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS) ? mPlaceFilterOptions == null ? mDefaultPlaceFilterOptions : mPlaceFilterOptions : new PlaceFilterOptions.Builder().setDistanceFilterOption(event.defaultOptions.distanceFilterOption).setTripFilterOptions(event.defaultOptions.tripFilterOptions).setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions).setLocationTypeFilterOptions(mPlaceFilterOptions.locationTypeFilterOptions).build();
        // From a detail screen, trip filters are kept only when a trip item was preselected, and
        // facility filters are always cleared.
        if (mOpenedFromDetail) {
            mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions)
                    .setTripFilterOptions(mPreselectedPlaceListItem == null ? Collections.<TripFilterOption>emptySet() : mPlaceFilterOptions.tripFilterOptions)
                    .setFacilityTypeFilterOptions(Collections.emptySet())
                    .build();
        }
        updateFilterOptionsAppliedOverlay(false);
    }

    /**
     * Takes a completed load: hides the indicator, stores copies of all data, fixes up the
     * highlight and preselection, then shows the map if the view still exists.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MapDataLoadedEvent event) {
        // Events arriving after cancelLoading or without a running load are ignored.
        if (!mIsLoadingMapData) {
            return;
        }

        // The indicator fades out over 250 ms and is made invisible when the fade ends.
        mLazyLoadingIndicator.animate().alpha(0).setDuration(250).setInterpolator(new AccelerateInterpolator()).start();
        mLazyLoadingIndicator.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
            }
        }, 250);

        mIsLoadingMapData = false;

        // Each field gets the event's fresh copy, so later local edits do not change the event's
        // data.
        mAllPois = event.newAllPoisCopy();
        mWayPoints = event.newWayPointsCopy();
        mTracks = event.newTracksCopy();
        mFacilities = event.newFacilitiesCopy();
        mListItemMap = event.newListItemMapCopy();
        mItemListMap = event.newItemListMapCopy();
        mItemHasLocationMap = event.newItemHasLocationMapCopy();
        mMyPinsTrip = event.getMyPinsTrip();
        dayIdToHomeBase = event.getDayIdToHomeBase();
        // The new load creates new item instances, so the highlighted trip item is matched again
        // by id; without a match the old instance stays.
        if (mHighlightedTripItem != null) {
            PlaceListItem newItem = CollectionUtils.find(mItemListMap.keySet(), new Predicate<PlaceListItem>() {
                @Override
                public boolean apply(PlaceListItem input) {
                    return input.getPlaceListItemId().equals(mHighlightedTripItem.getPlaceListItemId());
                }
            });

            if (newItem != null) {
                mHighlightedTripItem = newItem;
            }
        }

        // The initial box is computed only once; when a box of guide boundaries exists and the
        // markers do not fit in it, the boundaries are used instead.
        if (!mInitialMapDataShown) {
            BoundingBox newInitialMapBoundingBox = event.newAllMarkersBoundingBoxCopy();
            final BoundingBox databaseMapBoundingBox = mBoundaries != null ? mBoundaries.toBoundingBox() : null;
            if (databaseMapBoundingBox != null && !newInitialMapBoundingBox.containedIn(databaseMapBoundingBox)) {
                newInitialMapBoundingBox = databaseMapBoundingBox;
            }
            mInitialMapBoundingBox = newInitialMapBoundingBox;
        }

        mMapStartReferenceLocation = event.newMapStartReferenceLocationCopy();
        mInitialUserLocationValid = event.isUserLocationValid();
        mIsFullOfflineMapAvailable = event.isFullOfflineMapAvailable();

        // A preselected location id becomes the trip item for that location when one of the loaded
        // trips contains it.
        if (mPreselectedPlaceListItem == null && mPreselectedLocationId != 0) {
            PlaceListItem item = getItemForPoi(mPreselectedLocationId);
            if (item != null) {
                mPreselectedPlaceListItem = item;
                mPreselectedLocationId = 0;
            }
        }

        if (!isViewDestroyed()) {
            showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
        }
    }

    /**
     * True when any of the four highlight fields is set; an unsaved search pin does not count.
     */
    private boolean hasHighlightedItem() {
        return mHighlightedPoi != 0 || mHighlightedTripItem != null || mHighlightedWaypoint != null || mHighlightedFacility != null;
    }

    /**
     * Clears all four highlight fields together, as search results require before they select
     * something.
     */
    private void clearHighlightedItem() {
        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;
    }

    /**
     * Pushes the loaded data to the provider, draws or removes the trip day route, positions the
     * camera on the first load, and starts a pending route on open.
     */
    private void showMapAfterLoad(BoundingBox allMarkersBoundingBox, Location reference, boolean isUserLocationValid, boolean isFullOfflineMapAvailable) {
        final MapProvider mapProvider = getMapProvider();

        // Network tiles are allowed only when no full offline map is available.
        mapProvider.allowNetworkRequests(!isFullOfflineMapAvailable);

        DistanceFilterOption distanceFilterOption = mPlaceFilterOptions != null ? mPlaceFilterOptions.distanceFilterOption : null;
        // A distance filter below its maximum draws a reach circle around the reference location;
        // otherwise the range is set to 0.
        if (distanceFilterOption != null && distanceFilterOption.fractionOfMax != 1) {
            mapProvider.setReachRange(distanceFilterOption.getRangeMeters(DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()), reference);
        } else {
            mapProvider.setReachRange(0);
        }

        // Only the first load reselects the previous highlight, so later reloads keep the current
        // preview as it is.
        updateAllMapModels(mapProvider, !mInitialMapDataShown);
        if (mHighlightedTripItem != null && !mHighlightedTripItem.isLocation() && mPreviewAdapter.isShowing() && getHighlightedTrip() != null) {
            updateNonPoiPreviewText(mHighlightedTripItem);
        }

        // A single trip day means exactly one trip filter whose day set has exactly one entry.
        boolean singleTripDaySelected = mPlaceFilterOptions.tripFilterOptions.size() == 1 && mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.size() == 1;

        // The day route is drawn only when refresh is allowed, no route to a selected place is
        // pending, no route is showing and one day is selected.
        if (mRefreshTripDayRoute && !mRouteToSelectedOnOpen && mDisplayedRoute == null && singleTripDaySelected) {
            // Collects item coordinates in map order, skipping items without valid coordinates;
            // the LinkedHashSet drops equal locations while keeping the first-seen order.
            final List<Location> tripLocations = new ArrayList<>(new LinkedHashSet<>(CollectionUtils.mapNotNull(mItemListMap.keySet(), new Mapper<PlaceListItem, Location>() {
                @Override
                public Location apply(PlaceListItem item) {
                    return item.hasValidCoordinates() ? item.getAndroidLocation() : null;
                }
            })));

            // Equal neighbours would give a zero-length leg, so consecutive points with the same
            // coordinates are removed.
            removeConsecutiveDuplicates(tripLocations);

            // A route needs at least two points; a shorter list draws nothing.
            if (tripLocations.size() >= 2) {
                PlaceListItem homeBase = dayIdToHomeBase.get(mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.iterator().next());
                // The day is a round trip when its first item is the home base; a missing home
                // base gives false, so the end is then the last location.
                boolean roundTrip = mItemListMap.keySet().iterator().next().equals(homeBase);
                getMapProvider().showRoute(tripLocations, UserSharedPreferences.get().getPreferredTransportType(), roundTrip);
                mDisplayedRoute = new Route(tripLocations.get(0), roundTrip ? tripLocations.get(0) : tripLocations.get(tripLocations.size() - 1), null, UserSharedPreferences.get().getPreferredTransportType(), RouteStartingPointType.TRIP_DAY_START_LOCATION);
            }
        }
        // When the filters no longer select a single day, a remaining trip day route is removed.
        if (!singleTripDaySelected && mDisplayedRoute != null && mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION) {
            getMapProvider().dismissCurrentRoute(false);
        }

        // The first camera position favours, in order, the user location, a single or highlighted
        // POI, a single trip item with no POIs, then the span of all markers.
        if (!mInitialMapDataShown) {
            boolean showsSingleItem = false;
            Location singleMarkerLocation = null;
            int singleMarkerZoomLevel = 18;
            // Centering on the user also sets a distance filter and reach circle, and shows the
            // overlay because these filters differ from the defaults.
            if (mCenterOnUserOnOpen) {
                if (isUserLocationValid) {
                    showsSingleItem = true;
                    singleMarkerZoomLevel = 16;
                    singleMarkerLocation = reference;
                    mPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions).setDistanceFilterOption(new DistanceFilterOption(0.3)).build();
                    updateFilterOptionsAppliedOverlay(false);
                    mapProvider.setReachRange(mDefaultPlaceFilterOptions.distanceFilterOption.getRangeMeters(DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()), reference);
                    mapProvider.centerOnLocation(reference, false);
                }
            } else if (mAllPois.size() == 1 || mHighlightedPoi != 0) {
                // Uses the highlighted POI when set, else the only POI, and zooms by its location
                // type.
                showsSingleItem = true;
                GuideLocation singlePoi = mHighlightedPoi != 0 ? getPoiForLocationId(mHighlightedPoi) : mAllPois.get(0);
                singleMarkerZoomLevel = getZoomLevelForLocationType(singlePoi.getLocationTypeLabel());
                singleMarkerLocation = singlePoi.getAndroidLocation();
            } else if (mAllPois.isEmpty() && mListItemMap.keySet().size() == 1) {
                // The only trip item is used; its zoom comes from the location type when it is a
                // location, otherwise the default of 18 applies.
                List<PlaceListItem> keys = new ArrayList<>(mItemListMap.keySet());
                if (keys.size() == 1) {
                    showsSingleItem = true;
                    PlaceListItem singleItem = keys.get(0);
                    if (singleItem.isLocation()) {
                        singleMarkerZoomLevel = getZoomLevelForLocationType(LocationTypeLabel.fromId(singleItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
                    }

                    singleMarkerLocation = singleItem.getAndroidLocation();
                }
            }

            // Without a single item the map spans all markers only when there is no chapter, the
            // chapter is the guide itself, or it is not a POI; otherwise onMapViewCreated has
            // already centered on the chapter.
            if (showsSingleItem) {
                mapProvider.setZoomLevel(singleMarkerZoomLevel, false);
                mapProvider.centerOnLocation(singleMarkerLocation, false);
            } else if (mCurrentChapter == null || mCurrentChapter.getLocationId() == mCurrentChapter.getGuideId() || !mCurrentChapter.isPoi()) {
                // A box whose center latitude or longitude is 0 is treated as empty, and the map
                // falls back to the guide center and its type's zoom.
                if (allMarkersBoundingBox.getCenterLatitude() != 0 && allMarkersBoundingBox.getCenterLongitude() != 0) {
                    mapProvider.zoomToSpan(allMarkersBoundingBox);
                    confirmMarkersVisible();
                } else {
                    mapProvider.centerOnLocation(mGuide.getAndroidLocation(), false);
                    mapProvider.setZoomLevel(getZoomLevelForLocationType(mGuide.getLocationTypeLabel()), false);
                }
            }

            // The drop-pin tutorial is scheduled only where a long press would actually save a
            // pin.
            if (shouldAllowPinSaving()) {
                scheduleDropPinTutorialOverlay();
            }

            // Rebuilt here because mIsFullOfflineMapAvailable is known only after the load.
            initPlaceSearch();
            getActivity().supportInvalidateOptionsMenu();

            mInitialMapDataShown = true;

            // The flag is cleared so centering happens once; a valid user location triggers a
            // reload around the user.
            if (mCenterOnUserOnOpen) {
                mCenterOnUserOnOpen = false;
                if (isUserLocationValid) {
                    // Reload the map data for the area around the user
                    mContentView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewDestroyed() && isAdded()) {
                                loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
                            }
                        }
                    });
                    // Returning early keeps the waiting dialog open until the reload's
                    // showMapAfterLoad reaches dismissWaitingDialog.
                    return;
                }
            }
        }

        // Reached on later loads and on first loads that did not center on the user.
        dismissWaitingDialog();

        // A route requested on open starts one second after a highlighted item's preview is shown,
        // and the flag is cleared so it happens once.
        if (mRouteToSelectedOnOpen && mPreviewAdapter.isShowing() && hasHighlightedItem()) {
            mRouteToSelectedOnOpen = false;
            mPreviewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRouteClicked();
                }
            }, 1000);
        }

    }

    /**
     * Removes points whose coordinates equal those of the previous kept point, so A, A, B, A
     * becomes A, B, A; non-neighbouring repeats stay.
     */
    private void removeConsecutiveDuplicates(List<Location> tripLocations) {
        double lastLat = -1;
        double lastLong = -1;
        Iterator<Location> iterator = tripLocations.iterator();
        while (iterator.hasNext()) {
            Location tripLocation = iterator.next();

            double currentLat = tripLocation.getLatitude();
            double currentLong = tripLocation.getLongitude();
            // The comparison is exact, so points that differ by any amount are kept.
            if (currentLat == lastLat && currentLong == lastLong) {
                iterator.remove();
            }

            lastLat = currentLat;
            lastLong = currentLong;
        }
    }

    /**
     * Shows the long-press tutorial one second after the data appears, once the view and its
     * anchor still exist.
     */
    private void scheduleDropPinTutorialOverlay() {
        if (isAdded() && !isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !isViewDestroyed()) {
                        View tutorialAnchor = findViewById(R.id.MapFragment_DropPinTutorialAnchor);
                        if (tutorialAnchor != null) {
                            // The tutorial shows at most twice in total, under a display condition
                            // built from the guide id and 1.
                            Tutorial tutorial = TutorialBuilder.with(TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN).setMessageResId(R.string.tutorial_message_drop_pin).setDismissButtonLabelResId(R.string.dialog_ok).setDismissOnTapAnywhere(true).setTotalMaxDisplayCount(2).addDisplayCondition(new GuideIdTutorialDisplayCondition(mGuide.getGuideId(), 1)).build();
                            showTutorialOverlay(tutorial, tutorialAnchor, null);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * After a trip sync, the visible area is reloaded so changed trip items appear; nothing
     * happens before the map view exists.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TripSyncSuccessfulEvent event) {
        MapProvider provider = getMapProvider();
        if (!provider.isInitialized() || !provider.isMapViewCreated()) {
            return;
        }

        // A running load is restarted without a second waiting dialog; an idle map shows the
        // dialog first.
        if (mIsLoadingMapData) {
            cancelLoading();
        } else {
            showWaitingDialog(true);
        }
        loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
    }

    /**
     * Opens the detail pager for a trip, listing only items with an available location and moving
     * the selected index accordingly.
     */
    private void showPlaceDetailActivity(PlaceList tripForDetail, List<PlaceListItem> tripItems, PlaceListItem selectedItem) {
        List<PlaceDetailItem> items = new ArrayList<>();

        // The index is taken in the unfiltered list and corrected below; an item not in the list
        // keeps -1.
        int selectedPos = tripItems.indexOf(selectedItem);

        int correctedSelectedPos = selectedPos;
        for (int i = 0, count = tripItems.size(); i < count; ++i) {
            PlaceListItem item = tripItems.get(i);
            Boolean hasLocation;
            switch (item.getType()) {
                case GARSAVEX_LOCATION:
                    hasLocation = mItemHasLocationMap.get(item);
                    break;
                case PIN:
                    hasLocation = true;
                    break;

                default:
                    hasLocation = false;
                    break;
            }
            // Each skipped item before the selected one shifts the index down by one: with A
            // unavailable, B and selected C, index 2 becomes 1 in the list B, C.
            if (hasLocation == null || !hasLocation) {
                if (i < selectedPos) {
                    //Subtract 1 if we're before selectedPos to calculate corrected position, but don't do anything when we're after selectedPos
                    --correctedSelectedPos;
                }
            } else {
                items.add(PlaceDetailItem.newItem(item));
            }
        }
        // The detail screen is limited when requested by the arguments or when selection mode is
        // active.
        startActivity(PlaceDetailActivity.newPlaceDetailIntent(getActivity(), mGuide, tripForDetail, items, correctedSelectedPos, tripForDetail.getColor(), mOpenLimitedDetail || mSelectionHelper.selectionEnabled));
    }

    /**
     * Redraws the displayed route with the current transport preference; without a route it shows
     * an error toast.
     */
    private void updateRoute() {
        if (mDisplayedRoute == null) {
            showGenericErrorToast();
        } else {
            showRoute(mDisplayedRoute.getStart(), mDisplayedRoute.getEnd(), mDisplayedRoute.getStartingPointType());
        }
    }

    /**
     * Tints the button whose tag equals the type and stores that type as the preferred transport;
     * all other buttons lose their tint.
     */
    private void updateTransportMethodSelection(MapProvider.TransportType type) {
        for (ImageView transportMethodButton : mTransportTypeButtons) {
            if (transportMethodButton.getTag() == type) {
                transportMethodButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.color_accent), PorterDuff.Mode.MULTIPLY);
                DataController.getInstance().getUserSharedPreferences().setPreferredTransportType(type);
            } else {
                transportMethodButton.getDrawable().mutate().clearColorFilter();
            }
        }
    }

    /**
     * On a grant, location updates start and the action that needed the permission runs again; the
     * request is then logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.PermissionCheckResult result = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // Results the helper does not recognise are ignored.
        if (result.isValid()) {
            boolean isGranted = result.isGranted();
            if (isGranted) {
                final LocationManager mgr = LocationManager.getInstance();
                mgr.addListener(this);
                mgr.getLastKnownLocation();
                // retry the action the permission was requested for
                switch (requestCode) {
                    case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
                        onLocateMeClicked();
                        break;
                    case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
                        onRouteClicked();
                        break;
                }
            }
            // The analytics reason names the action the permission was requested for.
            String reason = "N/A";
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
                    reason = "LOCATE_ME";
                    break;
                case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
                    reason = "ROUTE";
                    break;
            }
            // log this only once in case the user has checked the don't ask again checkbox
            if (isGranted || result.isPermissionRationaleShown() || !result.isDontAskAgainChecked()) {
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "MAP", reason, isGranted);
            }
        }
    }

    /**
     * Cycles locate-me states: first press centers on the user; a press while already centered
     * turns on follow mode with the compass; a press while following turns it off.
     */
    private void onLocateMeClicked() {

        // Without the permission a request starts and onRequestPermissionsResult calls this method
        // again on a grant.
        if (!mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME, getString(R.string.permission_rationale_location), null, this)) {
            return;
        }
        final MapProvider provider = getMapProvider();
        // Providers that cannot follow the user only recenter, with the location dialog if needed.
        if (!provider.supportsFollowUser()) {
            moveToCurrentPosition(true);
            return;
        }

        // Without a location the location dialog runs and calls this method again once a location
        // is available.
        if (!mIsFollowingUser) {
            final LocationManager locationManager = LocationManager.getInstance();

            Location reference = provider.getMapCenterLocation();
            final Location target = locationManager.getLastKnownLocation();

            if (target == null) {
                LocationRequiredDialog dialog = new LocationRequiredDialog(locationManager, getActivity(), null);
                dialog.checkLocationAvailability(true, false, new Runnable() {
                    @Override
                    public void run() {
                        onLocateMeClicked();
                    }
                });
                return;
            }

            double diffLatitude = Math.abs(reference.getLatitude() - target.getLatitude());
            double diffLongitude = Math.abs(reference.getLongitude() - target.getLongitude());

            // Both differences must be within 0.000001 degrees, so a map centered exactly on the
            // user enters follow mode while any visible offset recenters first.
            if (diffLatitude <= LOCATION_EQUALITY_THRESHOLD && diffLongitude <= LOCATION_EQUALITY_THRESHOLD) {
                mFabLocateMe.setImageResource(R.drawable.ic_compass_white_24dp);
                mCompass.setVisibility(View.VISIBLE);
                mCompass.animate().alpha(1).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
                provider.enableFollowUser(true);
                mIsFollowingUser = true;
            } else {
                moveToCurrentPosition(true);
            }
        } else {
            // Leaving follow mode hides the compass and, where the provider supports rotation,
            // turns the map back north.
            provider.enableFollowUser(false);
            mFabLocateMe.setImageResource(R.drawable.ic_my_location_white_24dp);
            mCompass.animate().alpha(0).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
            if (provider.supportsMapRotation()) {
                provider.rotateMapToNorth(true);
            }
            mIsFollowingUser = false;
        }
    }

    /**
     * Handles a picked search suggestion: POIs are selected on the map, addresses and elnevia
     * results become an unsaved pin preview, other types show an error.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {

        PlaceSearchResult searchResult = ((MapSearchListResult) adapterView.getItemAtPosition(position)).getResult();
        MapProvider provider;

        switch (searchResult.getType()) {
            // The POI is added before it is selected, so it is available even outside the loaded
            // area; a reload one second later fills in its surroundings.
            case POI:
                GuideLocation poi = ((TwPoiPlaceSearchResult) searchResult).getGuideLocation();
                provider = getMapProvider();
                provider.addPoi(poi);
                clearHighlightedItem();
                provider.setSelectedPoi(poi.getLocationId());
                provider.setZoomLevel(MapFragment.DEFAULT_ZOOM_LEVEL_POI, true);
                provider.centerOnLocation(poi.getAndroidLocation(), true);
                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed() && provider != null) {
                            loadMapDataAsync(provider.getCurrentBoundingBox());
                        }
                    }
                }, 1000);
                break;

            case ADDRESS:
            case ELNEVIA:
                clearHighlightedItem();
                showMapPreview(searchResult);
                break;

            default:
                showGenericErrorToast();
                break;
        }
    }

    /**
     * Shows a search result as an unsaved pin preview, centered at zoom 18, offering saving only
     * where pin saving is allowed.
     */
    private void showMapPreview(final PlaceSearchResult searchResult) {
        MapProvider provider = getMapProvider();
        mUnsavedAddressPin = searchResult;
        boolean hasPlaceFilterTrip = shouldAllowPinSaving();
        // The preview can be saved only when the zoom shows markers and trip planning applies;
        // otherwise tapping it just hides it.
        mMapPreviewAction = hasPlaceFilterTrip ? MapPreviewAction.SAVE_ADDRESS_PIN : MapPreviewAction.HIDE_PREVIEW;
        setLastTappedLocation(searchResult.getLatitude(), searchResult.getLongitude());
        provider.showPlaceSearchResult(searchResult, getIconForPlaceSearchResult(searchResult));
        provider.setZoomLevel(MapFragment.DEFAULT_ZOOM_LEVEL_POI, true);
        provider.centerOnLocation(mLastTappedLocation, true);

        hideSoftTouchKeyboard(mSearchView);
        String name = searchResult.getName();
        // Only address results have a boundary; other types use an empty one.
        String addressBoundary = searchResult.getType() == PlaceSearchResultType.ADDRESS ? ((SkobblerPlaceSearchResult) searchResult).getAddressBoundary() : "";
        String formattedDistance = getFormattedDistanceFromLastTappedLocation();
        boolean hasBoundary = !TextUtils.isEmpty(addressBoundary);
        boolean hasDistance = !TextUtils.isEmpty(formattedDistance);
        // With both parts the subtitle reads like "350 m | Springfield"; with one part only that
        // part is used.
        String subtitle = hasBoundary && hasDistance ? formattedDistance + " | " + addressBoundary : (hasBoundary ? addressBoundary : formattedDistance);
        mPreviewAdapter.setSelected(false);
        mPreviewAdapter.setSelectionModifiable(true);
        mPreviewAdapter.showGeneralPreview(name, hasPlaceFilterTrip ? getString(R.string.common_tap_to_save) : "", subtitle, ContextCompat.getColor(getActivity(), R.color.pin_default_unsaved_address_pin), hasPlaceFilterTrip);

        onMapPreviewShown();
    }

    /**
     * Records the provider name, closes an open preview, attaches this fragment as listener and
     * then initializes the provider or displays its existing map.
     */
    private void setMapProvider(MapProviderFactory.MapProviderName newMapProviderName) {
        MapProviderFactory.setConfiguredMapProviderName(newMapProviderName);
        MapProvider provider = getMapProvider();
        if (getResources().getBoolean(R.bool.enable_poi_preview_on_map)) {
            if (mPreviewAdapter.isShowing()) {
                hideMapPreview();
            }
        }
        provider.setMapViewEventListener(this);
        // An uninitialized provider reports back through onMapProviderInitialized; an initialized
        // one displays at once and the started flag lets onMapViewCreated run.
        if (!provider.isInitialized()) {
            provider.initialize(this);
        } else {
            mIsMapViewCreateStarted = true;
            provider.displayMap(mMapContainer, mGuide.getGuideId());
        }
    }

    /**
     * Always looked up through the factory with the application context, so each call returns the
     * provider configured there.
     */
    private MapProvider getMapProvider() {
        return MapProviderFactory.getMapProvider(AppState.getInstance().getApplicationContext());
    }

    /**
     * Returning false leaves submission to the search view's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * After one second without typing, the trimmed query is copied into the autocomplete field,
     * which then asks the adapter for suggestions.
     */
    @Override
    public boolean onQueryTextChange(final String s) {
        mSearchFieldDebouncer.debounce(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed() && isAdded()) {
                    mSearchAutoCompleteTextView.setText(s.trim());
                }
            }
        });
        return true;
    }

    /**
     * Hides the keyboard for the search view when one exists.
     */
    private void clearSearchViewFocus() {
        if (mSearchView != null) {
            hideSoftTouchKeyboard(mSearchView);
        }
    }

    /**
     * Cleared by the delayed destroy after back or up navigation so onDestroy does not destroy the
     * provider again.
     */
    private boolean destroyMapProviderInOnDestroy = true;
    private SensorManager mSensorManager = null;
    /**
     * Latest accelerometer reading, needed by the magnetic listener to build a rotation matrix.
     */
    private float[] mAccelerometerValues = null;
    private AccelerometerListener mAccelerometerListener = null;
    private MagneticFieldListener mMagneticFieldListener = null;
    /**
     * Averages headings so the compass does not jitter.
     */
    private CompassSmoother mSmoother = new CompassSmoother();
    /**
     * Set only when this fragment asked for displayMap, so onMapViewCreated ignores view creations
     * it did not start.
     */
    private boolean mIsMapViewCreateStarted;

    /**
     * Pushes all loaded models to the provider; mUpdatingModels is true meanwhile, so reselection
     * through showLastTappedLocationPreview reopens the preview rather than closing it.
     */
    private void updateAllMapModels(MapProvider mapProvider, final boolean updateCurrentlySelectedItem) {
        mUpdatingModels = true;
        mapProvider.setPois(mAllPois, mShowItemNumbers);
        mapProvider.setTrips(mListItemMap);
        mapProvider.setWayPoints(mWayPoints);
        mapProvider.setTracks(mTracks);
        mapProvider.setFacilities(mFacilities);
        if (updateCurrentlySelectedItem) {
            showLastTappedLocationPreview(mapProvider);
        }
        mUpdatingModels = false;
    }

    /**
     * Restores the preview for whichever highlight is set, in the order POI, trip item, waypoint,
     * facility, unsaved search pin.
     */
    private void showLastTappedLocationPreview(MapProvider mapProvider) {
        if (mHighlightedPoi != 0) {
            mapProvider.setSelectedPoi(mHighlightedPoi);
        } else if (mHighlightedTripItem != null) {
            mapProvider.setSelectedTripItem(mHighlightedTripItem);
        } else if (mHighlightedWaypoint != null) {
            showMapPreview(mHighlightedWaypoint);
        } else if (mHighlightedFacility != null) {
            mapProvider.setSelectedFacility(mHighlightedFacility);
        } else if (mUnsavedAddressPin != null) {
            showMapPreview(mUnsavedAddressPin);
            mapProvider.showPlaceSearchResult(mUnsavedAddressPin, getIconForPlaceSearchResult(mUnsavedAddressPin));
        }
    }

    /**
     * Elnevia results get their own pin icon; every other result type uses the fifth custom pin
     * icon.
     */
    private MapIcon getIconForPlaceSearchResult(PlaceSearchResult result) {
        MapIcon icon;
        switch (result.getType()) {
            case ELNEVIA:
                icon = MapIcon.ELNEVIA_PIN;
                break;
            default:
                icon = MapIcon.CUSTOM_PIN_5;
                break;
        }
        return icon;
    }

    /**
     * Logs a navigation start by the kind of highlighted target; a POI not in the loaded list is
     * not logged.
     */
    private void logNavigationStarted() {
        AnalyticsManager manager = AnalyticsManager.getInstance();
        if (mHighlightedPoi != 0) {
            GuideLocation location = getPoiForLocationId(mHighlightedPoi);
            if (location != null) {
                manager.logNavigationToPoiStarted(location.getLocationTypeLabel());
            }
        } else if (mHighlightedTripItem != null) {
            if (mHighlightedTripItem.isLocation()) {
                manager.logNavigationToPoiStarted(LocationTypeLabel.fromId(mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
            } else if (mHighlightedTripItem.isCustomPin()) {
                manager.logNavigationToPinStarted();
            }
        } else if (mHighlightedFacility != null) {
            manager.logNavigationToFacilityStarted();
        } else if (mUnsavedAddressPin != null) {
            manager.logNavigationToPinStarted();
        }
    }

    /**
     * Returns the first trip item that is a location with the given id, or null when no loaded
     * trip contains it.
     */
    private PlaceListItem getItemForPoi(int locationId) {
        Set<PlaceListItem> allItems = mItemListMap.keySet();
        for (PlaceListItem item : allItems) {
            if (item.isLocation() && item.getIntData(PlaceListItemDataType.LOCATION_ID) == locationId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches only the loaded POIs and returns null when the location is not among them.
     */
    public GuideLocation getPoiForLocationId(int locationId) {
        for (GuideLocation location : mAllPois) {
            if (location.getLocationId() == locationId) {
                return location;
            }
        }

        return null;
    }

    /**
     * Tiles may be fetched over the network only while connected; nothing happens before
     * initialization.
     */
    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        if (getMapProvider() != null && getMapProvider().isInitialized()) {
            getMapProvider().allowNetworkRequests(NetworkManagerInterface.Status.CONNECTED.equals(newStatus));
        }
    }

    /**
     * Online the absolute maximum zoom applies; offline the guide boundary's maximum applies, or
     * 14 when that maximum is 0; without boundaries the limit stays unchanged.
     */
    private void setUpMaxZoomLevel() {
        NetworkManagerInterface.Status status = getNetworkManager().getStatus();
        if (status == NetworkManagerInterface.Status.CONNECTED) {
            getMapProvider().setCurrentMaxZoomLevel(getMapProvider().getAbsoluteMaxZoomLevel());
        } else if (mBoundaries != null && mBoundaries.getMaxZoomLevel() > 0) {
            getMapProvider().setCurrentMaxZoomLevel((int) mBoundaries.getMaxZoomLevel());
        } else if (mBoundaries != null && mBoundaries.getMaxZoomLevel() == 0) {
            getMapProvider().setCurrentMaxZoomLevel(14);
        }
    }

    /**
     * Synchronized setter for the volatile field that background pin creation reads.
     */
    private synchronized void setLastTappedLocation(Location location) {
        mLastTappedLocation = location;
    }

    /**
     * Also hides the keyboard, because every tap that sets the location ends the search.
     */
    private void setLastTappedLocation(double latitude, double longitude) {
        clearSearchViewFocus();
        Location location = new Location("garsavex"); // the name is not relevant
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        setLastTappedLocation(location);
    }

    /**
     * With boundaries the point must lie within the upper-left to bottom-right box; without them
     * it must be within 40 km of the guide center, so a point 30 km away counts as inside.
     */
    private boolean isLocationInsideBoundaries(double currentLatitude, double currentLongitude) {
        boolean isInBoundaries;

        Location currentLocation = new Location("CurrentLocation");
        Location guideCenterLocation = new Location("GuideCenter");
        currentLocation.setLatitude(currentLatitude);
        currentLocation.setLongitude(currentLongitude);
        guideCenterLocation.setLatitude(mGuide.getLatitude());
        guideCenterLocation.setLongitude(mGuide.getLongitude());

        if (mBoundaries != null) {
            isInBoundaries = (currentLatitude >= mBoundaries.getBottomRightLatitude() && currentLatitude <= mBoundaries.getUpperLeftLatitude() && currentLongitude >= mBoundaries.getUpperLeftLongitude() && currentLongitude <= mBoundaries.getBottomRightLongitude());
        } else {
            isInBoundaries = currentLocation.distanceTo(guideCenterLocation) <= 40000.0f;
        }
        return isInBoundaries;
    }

    /**
     * Forwards location updates to an initialized provider and dismisses the route once the user
     * is within 20 meters of its target.
     */
    @Override
    public void onLocationChanged(Location location) {
        final MapProvider mapProvider = getMapProvider();
        if (mapProvider != null && mapProvider.isInitialized()) {
            mapProvider.notifyLocationChanged(location);

            if (mRouteTarget != null && location != null && location.distanceTo(mRouteTarget) <= ROUTE_TARGET_REACHED_THRESHOLD_METERS) {
                mapProvider.dismissCurrentRoute(false);
            }
        } else {
            TwLog.e(getClass(), "MapProvider is null, could not notify of location change!");
        }
    }


    /**
     * Highlights the tapped POI and shows its preview; tapping the same POI again while its
     * preview is open closes it.
     */
    @Override
    public boolean onPoiTapped(int poiId, double latitude, double longitude, float x, float y) {
        // A pending route start consumes the tap, and false is returned so the provider does not
        // treat it as a selection.
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return false;
        }

        setLastTappedLocation(latitude, longitude);
        int oldHighlightedPoi = mHighlightedPoi;
        mHighlightedPoi = poiId;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;
        mUnsavedAddressPin = null;
        mMapPreviewAction = MapPreviewAction.OPEN_POI_DETAIL;

        // The toggle is skipped while models are updating, because then the provider is
        // reselecting the POI rather than reacting to a user tap.
        if (!mUpdatingModels && poiId == oldHighlightedPoi && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            if (mSelectionHelper.selectionEnabled) {
                PlaceId poiItemId = new PlaceId(PlaceListItemType.GARSAVEX_LOCATION, poiId);
                mPreviewAdapter.setSelected(mSelectionHelper.selected.contains(poiItemId));
                // In selection mode the checkbox reflects the helper; a preselected item cannot be
                // changed when selectionMode equals 3.
                mPreviewAdapter.setSelectionModifiable(!mSelectionHelper.preselected.contains(poiItemId) || mSelectionHelper.selectionMode != 3);
            }

            int defaultPoiColor = getResources().getColor(R.color.pin_default_poi);
            showMapPreview(poiId, defaultPoiColor);
        }

        return true;
    }

    /**
     * Consumes the pending flag and draws a route from the tapped point to the last tapped place;
     * returns true when it did so.
     */
    private boolean checkPendingRouteFromMapPoint(double latitude, double longitude) {
        if (mPendingShowRouteFromMapPoint) {
            mPendingShowRouteFromMapPoint = false;
            Location start = new Location("garsavex"); // the name is not relevant
            start.setLatitude(latitude);
            start.setLongitude(longitude);
            showRoute(start, mLastTappedLocation, RouteStartingPointType.OTHER_LOCATION);
            return true;
        }

        return false;
    }

    /**
     * A tap on empty map clears every highlight and closes the preview if map previews are
     * enabled.
     */
    @Override
    public boolean onMapTapped(double latitude, double longitude, float x, float y) {
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return false;
        }

        clearSearchViewFocus();

        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;
        mUnsavedAddressPin = null;

        if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        }

        return true;
    }

    /**
     * Highlights a waypoint and shows its title and description; its preview only hides when
     * tapped.
     */
    @Override
    public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y) {
        TwLog.i(getClass(), "onWayPointTapped: " + wayPoint);
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return false;
        }

        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        MapWayPoint oldHighlightedWaypoint = mHighlightedWaypoint;
        mHighlightedWaypoint = wayPoint;
        mUnsavedAddressPin = null;
        mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
        setLastTappedLocation(latitude, longitude);

        if (!mUpdatingModels && wayPoint.equals(oldHighlightedWaypoint) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            showMapPreview(wayPoint);
        }

        return true;
    }

    /**
     * Highlights a facility at its own location rather than the tap point, so distances refer to
     * the facility.
     */
    @Override
    public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x, float y) {
        TwLog.i(getClass(), "onFacilityTapped: " + facility);
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return false;
        }

        setLastTappedLocation(facility.getAndroidLocation());
        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        Facility oldHighlightedFacility = mHighlightedFacility;
        mHighlightedFacility = facility;
        mHighlightedWaypoint = null;
        mUnsavedAddressPin = null;
        mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;

        if (!mUpdatingModels && facility.equals(oldHighlightedFacility) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            showMapPreview(facility);
        }

        return true;
    }

    /**
     * Tapping the same item in the same trip while its preview is open closes it; otherwise its
     * preview opens.
     */
    @Override
    public boolean onTripItemTapped(PlaceListItem item, PlaceList trip, double latitude, double longitude, float x, float y) {
        TwLog.i(getClass(), "onTripItemTapped: " + item);
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return false;
        }

        mMapPreviewAction = MapPreviewAction.OPEN_TRIP_ITEM_DETAIL;
        setLastTappedLocation(latitude, longitude);
        mHighlightedPoi = 0;
        PlaceList oldHighlightedTrip = getHighlightedTrip();
        PlaceListItem oldHighlightedTripItem = mHighlightedTripItem;
        mHighlightedTripItem = item;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;
        mUnsavedAddressPin = null;

        // The old trip is computed before mHighlightedTripItem changes, since getHighlightedTrip
        // reads that field.
        if (!mUpdatingModels && trip.equals(oldHighlightedTrip) && item.equals(oldHighlightedTripItem) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            showMapPreview(item, trip);
        }

        return true;
    }

    /**
     * Highlights a search result pin again; tapping the same result while its preview is open
     * closes it.
     */
    @Override
    public boolean onPlaceSearchResultTapped(PlaceSearchResult result, double latitude, double longitude, float x, float y) {
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return false;
        }

        PlaceSearchResult oldUnsavedAddressPin = mUnsavedAddressPin;
        mUnsavedAddressPin = result;
        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;
        TwLog.i(getClass(), "onPlaceSearchResultTapped: " + result);
        setLastTappedLocation(result.getLatitude(), result.getLongitude());

        if (!mUpdatingModels && result.equals(oldUnsavedAddressPin) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            showMapPreview(result);
        }

        return true;
    }

    /**
     * Shows the save preview for the dropped pin; a tap at exactly the last tapped coordinates
     * while it shows closes it.
     */
    @Override
    public boolean onDroppedPinTapped(double latitude, double longitude, float x, float y) {
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return false;
        }

        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;
        mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;

        // This branch reads mLastTappedLocation, which the long press set when it dropped the pin.
        if (!mUpdatingModels && mUnsavedPinName != null && mLastTappedLocation.getLatitude() == latitude && mLastTappedLocation.getLongitude() == longitude && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            mPreviewAdapter.setSelected(false);
            mPreviewAdapter.showGeneralPreview(mUnsavedPinName, getString(R.string.common_tap_to_save), getFormattedDistanceFromLastTappedLocation(), getResources().getColor(R.color.pin_default_unsaved_custom_pin), true);
            onMapPreviewShown();
        }

        return true;
    }

    /**
     * Nothing to do when a route appears.
     */
    @Override
    public void onRouteShown(int routeId) {
    }

    /**
     * Clears route state; a trip day route dismissed by the user while one day is selected blocks
     * redrawing until the trip filters change.
     */
    @Override
    public void onRouteDismissed(int routeId, boolean interactive) {
        boolean singleTripDaySelected = mPlaceFilterOptions.tripFilterOptions.size() == 1 && mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.size() == 1;
        boolean isTripDayRoute = mDisplayedRoute != null && mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION;

        // A trip day route dismissed by the user is not shown again automatically
        mRefreshTripDayRoute = !interactive || !isTripDayRoute || !singleTripDaySelected;
        mDisplayedRoute = null;
        mRouteTarget = null;

        // Other routes also hide the transport buttons and, after 500 ms, move the controls to the
        // smaller preview height.
        if (!isTripDayRoute && mPreviewAdapter.isShowingTransportTypes()) {
            mPreviewAdapter.hideRoutingTransportTypes();
            mPreviewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        animateMapControlsTranslationY(-mPreviewContainer.getHeight());
                    }
                }
            }, 500);
        }
    }

    /**
     * The message tells apart a route failure inside the guide area from a user who is too far
     * away.
     */
    @Override
    public void onRouteCalculationFailed() {
        if (isAdded()) {
            getDialogManager().showInfo(getString(LocationManager.getInstance().isUserLocationInGuide(mGuide) ? R.string.error_route_calculation_failed : R.string.error_too_far_away));
        }
    }

    /**
     * Drops an unsaved pin at the pressed point and shows its save preview, where pin saving is
     * allowed.
     */
    @Override
    public void onMapLongPressed(double latitude, double longitude, float x, float y) {
        if (checkPendingRouteFromMapPoint(latitude, longitude)) {
            return;
        }

        clearSearchViewFocus();
        if (shouldAllowPinSaving()) {
            mHighlightedPoi = 0;
            mHighlightedTripItem = null;
            mHighlightedFacility = null;
            mHighlightedWaypoint = null;
            mUnsavedAddressPin = null;
            setLastTappedLocation(latitude, longitude);
            getMapProvider().dropPin(latitude, longitude);
            mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;
            // The first pin without a pins trip uses the template with 1; otherwise the helper
            // finds the next free name from the pins trip's items.
            mUnsavedPinName = mMyPinsTrip == null ? getString(R.string.trip_planner_new_pin_template, 1) : TripPlannerDataHelper.getNextAvailablePinName(SafeMap.get(mListItemMap, mMyPinsTrip, Collections.<PlaceListItem>emptyList()), getActivity());
            String formattedDistance = getFormattedDistanceFromLastTappedLocation();

            mPreviewAdapter.setSelected(false);
            mPreviewAdapter.setSelectionModifiable(true);
            mPreviewAdapter.showGeneralPreview(mUnsavedPinName, getString(R.string.common_tap_to_save), formattedDistance, getResources().getColor(R.color.pin_default_unsaved_custom_pin), true);

            onMapPreviewShown();
        }
    }

    /**
     * Closes a plain preview on pan and reloads data once the view has moved far enough.
     */
    @Override
    public void onMapPanned(final BoundingBox boundingBox) {
        clearSearchViewFocus();
        // The preview stays while a route is shown or a route start is pending, because it holds
        // the routing controls.
        if (mDisplayedRoute == null && !mPendingShowRouteFromMapPoint && getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        }

        TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(boundingBox) : 0));

        if (mInitialMapDataShown) {
            // A box overlapping the last loaded one by 97 percent keeps the data; at 90 percent it
            // reloads, and the first pan always loads.
            if (mLastPanBoundingBox == null || mLastPanBoundingBox.overlapRatio(boundingBox) < 0.95) {
                mLastPanBoundingBox = boundingBox;
                loadMapDataAsync(boundingBox);
            }
        }
    }

    /**
     * The started flag lets the onMapViewCreated that follows this displayMap run.
     */
    @Override
    public void onMapProviderInitialized() {
        mIsMapViewCreateStarted = true;
        displayMapOrThrow();
    }

    /**
     * Displays the map in the container and rethrows any failure with guide, chapter and location
     * count details.
     */
    private void displayMapOrThrow() {
        try {
            //noinspection ConstantConditions
            getMapProvider().displayMap(mMapContainer, mGuide.getGuideId());
        } catch (Exception e) {
            StringBuilder errorMessage = new StringBuilder("Failed to display map!");
            errorMessage.append("\nOpened from POI Detail: ");
            errorMessage.append(mOpenedFromDetail);
            errorMessage.append("\nLanguage: ");
            errorMessage.append(isAdded() ? getLanguage() : "N/A");
            errorMessage.append("\nGuide: ");
            if (mGuide == null) {
                errorMessage.append(mCurrentChapter != null ? mCurrentChapter.getGuideId() : "N/A");
            } else {
                errorMessage.append(mGuide.getName());
                errorMessage.append("|");
                errorMessage.append(mGuide.getGuideId());
                errorMessage.append("|");
                errorMessage.append(mGuide.getLanguage());
            }
            errorMessage.append("\nParent chapter: ");
            if (mCurrentChapter == null) {
                errorMessage.append("N/A");
            } else {
                errorMessage.append(mCurrentChapter.getTitle());
                errorMessage.append("|");
                errorMessage.append(mCurrentChapter.getLocationId());
                errorMessage.append("|");
                errorMessage.append(mCurrentChapter.getLanguage());
            }
            errorMessage.append("\nLocation count: ");
            errorMessage.append(mAllPois != null ? mAllPois.size() : "N/A");
            errorMessage.append("\n");
            throw new IllegalStateException(errorMessage.toString(), e);
        }
    }

    /**
     * Configures a freshly created map view and starts the first data load, restores previous
     * data, or shows data that is already loading.
     */
    @Override
    public void onMapViewCreated() {
        // Only a view creation started by this fragment continues, and the flag is reset so it
        // runs once per request.
        if (!mIsMapViewCreateStarted) {
            return;
        }
        mIsMapViewCreateStarted = false;
        final MapProvider provider = getMapProvider();
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // Old overlays are removed before the models are pushed again.
        provider.removeAllMapOverlays();

        provider.setZoomLevel(DEFAULT_ZOOM_LEVEL_COUNTRY, false);

        getActivity().supportInvalidateOptionsMenu();

        setUpMaxZoomLevel();

        initPlaceSearch();

        if (provider.supportsMapRotation()) {
            provider.enableManualMapRotation(false);
            provider.rotateMapToNorth(false);
        }

        if (provider.supportsMapScaleIndicator()) {
            provider.enableMapScaleIndicator(true);
            provider.setDistanceUnit(preferences.shouldUseMetricSystem() ? DistanceUnit.KILOMETERS : DistanceUnit.MILES);
        }

        // A recreated view gets the stored models and the box saved in onPause.
        if (mInitialMapDataShown) {
            updateAllMapModels(provider, false);
            dismissWaitingDialog();
            provider.zoomToSpan(mSavedBoundingBox);
        } else if (!mIsLoadingMapData) {
            // For a POI chapter other than the guide the camera starts on the chapter and loads
            // its visible box; otherwise the first load uses no box.
            final AtomicBoolean useBoundingBox = new AtomicBoolean();
            if (mCurrentChapter.isPoi() && mCurrentChapter.getLocationId() != mGuide.getGuideId()) {
                provider.centerOnLocation(mCurrentChapter.getAndroidLocation(), false);
                provider.setZoomLevel(getZoomLevelForLocationType(mCurrentChapter.getLocationTypeLabel()), false);
                useBoundingBox.set(true);
            }
            // Posted so the camera changes above take effect before the visible box is read.
            mMapContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadMapDataAsync(useBoundingBox.get() ? provider.getCurrentBoundingBox() : null);
                }
            });
        } else {
            // map data already loading
            showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
        }
    }


    /**
     * Back closes the suggestions first, then a preview without a pending route start, then asks
     * about an unsaved selection, and only then leaves.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = true;
        if (mSearchAutoCompleteTextView != null && mSearchAutoCompleteTextView.isPopupShowing()) {
            mSearchAutoCompleteTextView.dismissDropDown();
        } else if (!mPendingShowRouteFromMapPoint && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else if (!showUnsavedSelectionWarningIfNeeded()) {
            // Leaving schedules the provider destroy so the map is not torn down in the middle of
            // the exit.
            destroyMapProviderDelayed();
            result = super.onBackPressed();
        }
        return result;
    }

    /**
     * Destroys the provider 500 ms later on the main looper and tells onDestroy that it is done.
     */
    private void destroyMapProviderDelayed() {
        // destroy the map provider after a short delay instead of in onDestroy
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getMapProvider().destroy();
                destroyMapProviderInOnDestroy = false;
            }
        }, 500);
    }

    /**
     * Asks before discarding a selection that is not empty and differs from the preselection;
     * returns true when the dialog took over.
     */
    private boolean showUnsavedSelectionWarningIfNeeded() {
        boolean result;
        if (!mSelectionHelper.selected.isEmpty() && !mSelectionHelper.selected.equals(mSelectionHelper.preselected)) {
            ActivityHelper.lockOrientation(getActivity());
            getDialogManager().showQuestion(null, getString(R.string.dialog_confirm_discard_message), getString(R.string.dialog_yes), getString(R.string.dialog_no), null).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityHelper.unlockOrientation(getActivity());
                }
            });
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Up navigation asks the same question but skips the dropdown and preview steps of back.
     */
    @Override
    public boolean onNavigateUp() {
        boolean result;
        if (showUnsavedSelectionWarningIfNeeded()) {
            result = true;
        } else {
            destroyMapProviderDelayed();
            result = super.onBackPressed();
        }
        return result;
    }

    /**
     * Same handling as a pan: closes a plain preview and reloads when the box overlaps the last
     * one by less than 95 percent.
     */
    @Override
    public void onZoomLevelChanged(float zoomLevel, BoundingBox boundingBox) {
        if (mDisplayedRoute == null && !mPendingShowRouteFromMapPoint && getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        }

        TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(boundingBox) : 0));

        if (mInitialMapDataShown) {
            if (mLastPanBoundingBox == null || mLastPanBoundingBox.overlapRatio(boundingBox) < 0.95) {
                mLastPanBoundingBox = boundingBox;
                loadMapDataAsync(boundingBox);
            }
        }
    }

    /**
     * Only the debug overlay reacts to region changes.
     */
    @Override
    public void onMapRegionChanged(float zoomLevel, double latitude, double longitude) {
        updateDebugOverlay();
    }

    /**
     * Shows the POI preview from the database; a query error is logged and no preview appears.
     */
    private void showMapPreview(int locationId, int locationTypeColor) {
        try {
            mPreviewAdapter.showPreview(locationId, locationTypeColor);
            onMapPreviewShown();
        } catch (SQLException sqlException) {
            TwLog.e(getClass(), "Unable to retrieve POI data for preview!", sqlException);
        }
    }

    /**
     * Waypoint previews show title, description and distance and offer no action.
     */
    private void showMapPreview(MapWayPoint wayPoint) {

        String formattedDistance = getFormattedDistanceFromLastTappedLocation();

        mPreviewAdapter.showGeneralPreview(wayPoint.getTitle(), wayPoint.getDescription(), formattedDistance, getResources().getColor(R.color.pin_default_way_point), false);

        onMapPreviewShown();
    }

    /**
     * Distance from the user to the last tapped place, or an empty string when either location is
     * missing or the tapped point has latitude or longitude 0.
     */
    private String getFormattedDistanceFromLastTappedLocation() {
        String formattedDistance = "";
        if (mLastTappedLocation != null && mLastTappedLocation.getLatitude() != 0 && mLastTappedLocation.getLongitude() != 0) {
            Location currentLocation = LocationManager.getInstance().getLastKnownLocation();
            if (currentLocation != null) {
                formattedDistance = mDistanceFormatter.format(currentLocation.distanceTo(mLastTappedLocation), DistanceUnit.METERS);
            }
        }
        return formattedDistance;
    }

    /**
     * Routes to the last tapped place from the user location, or asks for a start point on the map
     * when the user location is unknown or outside the guide.
     */
    private void onRouteClicked() {
        logNavigationStarted();
        mRouteTarget = null;

        PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
        // A locked restricted guide shows the upgrade dialog instead of routing.
        if (restrictionManager.isGuideRestricted() && restrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
            upgradeGuide();
            return;
        }
        Location currentLocation = LocationManager.getInstance().getLastKnownLocation();
        if (currentLocation == null || !isLocationInsideBoundaries(currentLocation.getLatitude(), currentLocation.getLongitude())) {
            // If the user location is unavailable/not in boundaries, allow to choose a routing start location
            startRoutingFromAnyMapPoint();
        } else {
            startRoutingFromUserLocation();
        }
    }

    /**
     * The next map tap becomes the route start, as consumed by checkPendingRouteFromMapPoint.
     */
    private void startRoutingFromAnyMapPoint() {
        mPendingShowRouteFromMapPoint = true;
        mRoutingStartingPointLabel.setText(R.string.map_routing_other_location);
        Toast.makeText(getActivity(), R.string.map_routing_other_location_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * The route target is set so onLocationChanged can dismiss the route on arrival.
     */
    private void startRoutingFromUserLocation() {
        mRouteTarget = mLastTappedLocation;
        mRoutingStartingPointLabel.setText(R.string.common_my_location);
        showRouteFromUserLocation(mLastTappedLocation);
    }

    /**
     * Routes from the user's last known location, requesting permission or a location first; each
     * path retries this method once ready.
     */
    public void showRouteFromUserLocation(final Location end) {
        if (!mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE, getString(R.string.permission_rationale_location), getString(R.string.error_location_unknown), this)) {
            return;
        }
        final LocationManager locationManager = LocationManager.getInstance();
        final Location start = locationManager.getLastKnownLocation();

        if (start == null) {
            LocationRequiredDialog dialog = new LocationRequiredDialog(locationManager, getActivity(), null);
            dialog.checkLocationAvailability(true, false, new Runnable() {
                @Override
                public void run() {
                    showRouteFromUserLocation(end);
                }
            });
            return;
        }
        showRoute(start, end, RouteStartingPointType.USER_LOCATION);
    }

    /**
     * Draws a route with the preferred transport, shows the routing controls and, after 500 ms,
     * frames both ends and reloads the visible area.
     */
    private void showRoute(final Location start, final Location end, RouteStartingPointType startingPointType) {
        MapProvider.TransportType transportType = DataController.getInstance().getUserSharedPreferences().getPreferredTransportType();
        updateTransportMethodSelection(transportType);
        final MapProvider provider = getMapProvider();
        getMapProvider().showRoute(start, end, transportType);
        // Without an open preview the last highlight's preview is restored, so the routing
        // controls have a card.
        if (!mPreviewAdapter.isShowing()) {
            showLastTappedLocationPreview(provider);
        }
        // The controls move up by the preview height only after the transport buttons appear and
        // the card has had time to grow.
        if (!mPreviewAdapter.isShowingTransportTypes()) {
            mPreviewAdapter.showRoutingTransportTypes();
            mPreviewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        animateMapControlsTranslationY(-mPreviewContainer.getHeight());
                    }
                }
            }, 500);
        }

        mPreviewContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    MapProvider provider = getMapProvider();
                    Point startPosition = provider.getScreenPointForLocation(start);
                    Point endPosition = provider.getScreenPointForLocation(end);

                    // The endpoint with the smaller screen y becomes bottomLocation and the other
                    // topLocation.
                    Location bottomLocation = startPosition.y < endPosition.y ? start : end;
                    Location topLocation = bottomLocation == start ? end : start;

                    // While following the user the map centers on the start and fits the end;
                    // otherwise it centers on topLocation and fits bottomLocation, always starting
                    // from zoom 18.
                    provider.centerOnLocation(mIsFollowingUser ? start : topLocation, false);
                    provider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, false);
                    provider.zoomOutToFitLocation(mIsFollowingUser ? end : bottomLocation, false);
                    loadMapDataAsync(provider.getCurrentBoundingBox());
                }
            }
        }, 500);
        // Stored right away so transport changes and the starting point toggle can redraw this
        // route.
        mDisplayedRoute = new Route(start, end, null, transportType, startingPointType);
    }

    /**
     * Without a description the facility type name is the title and the facility name the
     * subtitle; otherwise name and description are used.
     */
    private void showMapPreview(Facility facility) {
        final String formattedDistance = getFormattedDistanceFromLastTappedLocation();
        int color = getResources().getColor(R.color.pin_default_facility);
        if (TextUtils.isEmpty(facility.getFacilityDescription())) {
            FacilityType facilityType = facility.getFacilityType(getLanguage());
            mPreviewAdapter.showGeneralPreview(facilityType != null ? facilityType.getName() : "", facility.getFacilityName(), formattedDistance, color, false);
        } else {
            mPreviewAdapter.showGeneralPreview(facility.getFacilityName(), facility.getFacilityDescription(), formattedDistance, color, false);
        }
        onMapPreviewShown();
    }

    /**
     * Shows the trip item's preview in the trip color: an available POI gets the full POI preview,
     * an unavailable POI a warning, and other items their name, notes and address.
     */
    private void showMapPreview(PlaceListItem item, PlaceList trip) {
        int color = trip.getColor();
        boolean isPoi = item.isLocation();
        Boolean hasLocation = mItemHasLocationMap.get(item);
        // A missing availability entry counts as unavailable.
        boolean isPoiAndAvailable = isPoi && hasLocation != null && hasLocation;
        PlaceId tripItemId;
        // In selection mode the checkbox reflects the helper, with the same preselection lock as
        // for POIs.
        if (mSelectionHelper.selectionEnabled) {
            tripItemId = new PlaceId(item.getType(), isPoi ? item.getIntData(PlaceListItemDataType.LOCATION_ID) : 0, item.getPlaceListItemId());
            mPreviewAdapter.setSelected(mSelectionHelper.selected.contains(tripItemId));
            mPreviewAdapter.setSelectionModifiable(!mSelectionHelper.preselected.contains(tripItemId) || mSelectionHelper.selectionMode != 3);
        }
        if (isPoiAndAvailable) {
            int locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
            showMapPreview(locationId, color);
        } else {
            String name = item.getStringData(PlaceListItemDataType.NAME);
            String formattedDistance = getFormattedDistanceFromLastTappedLocation();

            // Tapping an unavailable POI's preview shows a warning instead of opening details.
            if (isPoi) {
                mMapPreviewAction = MapPreviewAction.SHOW_LOCATION_UNAVAILABLE_WARNING;
                mPreviewAdapter.showGeneralPreview(name, getString(R.string.trip_planner_place_unavailable), formattedDistance, color, false);
                onMapPreviewShown();
            } else {
                String description = item.getStringData(PlaceListItemDataType.NOTES);
                String addressText = item.getStringData(PlaceListItemDataType.ADDRESS);
                boolean hasAddress = !TextUtils.isEmpty(addressText);
                boolean hasDistance = !TextUtils.isEmpty(formattedDistance);
                // A leading repeat of the name is removed, so name "Cafe" with address "Cafe, 1
                // Main St" shows "1 Main St".
                if (hasAddress && addressText.startsWith(name + ", ")) {
                    addressText = addressText.substring(name.length() + 2);
                }
                String subtitle = hasAddress && hasDistance ? formattedDistance + " | " + addressText : (hasAddress ? addressText : formattedDistance);
                mPreviewAdapter.showGeneralPreview(name, description, subtitle, color, false);

                onMapPreviewShown();
            }
        }
    }

    /**
     * Refreshes the text of an open non-POI trip item preview after a reload, using the
     * highlighted trip's color and the same address trimming as showMapPreview.
     */
    private void updateNonPoiPreviewText(PlaceListItem item) {
        String name = item.getStringData(PlaceListItemDataType.NAME);
        String formattedDistance = getFormattedDistanceFromLastTappedLocation();

        String description = item.getStringData(PlaceListItemDataType.NOTES);
        String addressText = item.getStringData(PlaceListItemDataType.ADDRESS);
        boolean hasAddress = !TextUtils.isEmpty(addressText);
        boolean hasDistance = !TextUtils.isEmpty(formattedDistance);
        if (hasAddress && addressText.startsWith(name + ", ")) {
            addressText = addressText.substring(name.length() + 2);
        }
        String subtitle = hasAddress && hasDistance ? formattedDistance + " | " + addressText : (hasAddress ? addressText : formattedDistance);

        mPreviewAdapter.updateText(getHighlightedTrip().getColor(), name, description, subtitle);
    }

    /**
     * Pins can be saved only when trip planning is enabled, the map was not opened from a detail
     * screen and the zoom shows markers.
     */
    private boolean shouldAllowPinSaving() {
        return getResources().getBoolean(R.bool.enable_trip_planner) && !mOpenedFromDetail && getMapProvider().isCurrentZoomLevelWithinMarkerVisibilityThreshold();
    }

    /**
     * Raises the controls above the preview and hides the ads; HIDE_PREVIEW is the fallback action
     * when none was set.
     */
    private void onMapPreviewShown() {
        if (mMapPreviewAction == null) {
            mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
        }

        // The listener waits for the next pre-draw so the preview has been measured, then removes
        // itself so it runs once.
        mPreviewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mPreviewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                animateMapControlsTranslationY(-mPreviewContainer.getMeasuredHeight());
                return true;
            }
        });

        // Ads are hidden while a preview covers the bottom area.
        if (!mNativeAdsEnabled) {
            mAdPresenter.stopAdRotation();
        } else {
            animateNativeAdHidden(mNativeAdContainer);
        }
    }

    /**
     * Lowers the controls, hides the preview and brings the ads back.
     */
    private void hideMapPreview() {
        animateMapControlsTranslationY(0);
        mPreviewAdapter.hidePreview();
        if (!mNativeAdsEnabled) {
            mAdPresenter.startAdRotation();
        } else {
            animateNativeAdShown(mNativeAdContainer);
        }
    }

    /**
     * For unpurchased guides, raises the controls by the banner height and slides the banner up
     * from below its own height.
     */
    protected void animateNativeAdShown(ViewGroup bannerAdContainer) {
        boolean isGuidePurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
        if (!isGuidePurchased) {
            final int height = bannerAdContainer.getMeasuredHeight();

            animateMapControlsTranslationY(-height);

            bannerAdContainer.setTranslationY(height);
            bannerAdContainer.animate().translationY(0).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
        }
    }

    /**
     * For unpurchased guides, slides the banner down by its measured height.
     */
    protected void animateNativeAdHidden(ViewGroup bannerAdContainer) {
        boolean isGuidePurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
        if (!isGuidePurchased) {
            bannerAdContainer.animate().translationY(bannerAdContainer.getMeasuredHeight()).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
        }
    }

    /**
     * Animates the controls' vertical offset; negative values move them up above a preview or
     * banner.
     */
    private void animateMapControlsTranslationY(int y) {
        mMapControlsContainer.animate().translationY(y).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
    }

    /**
     * Computes the compass heading from magnetic and accelerometer readings and updates the
     * compass and provider when it changes noticeably.
     */
    private class MagneticFieldListener implements SensorEventListener {
        /**
         * Heading changes of 5 degrees or less are ignored, so 10 to 13 degrees updates nothing
         * while 10 to 16 does.
         */
        private static final int INVALIDATE_DEGREE_THRESHOLD = 5;
        private float mRotation = 0.0f;
        private GeomagneticField mGeomagneticField = null;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The declination model is created from the first known location and then reused.
            if (mGeomagneticField == null) {
                final LocationManager locationManager = LocationManager.getInstance();
                Location loc = locationManager.getLastKnownLocation();
                if (loc != null) {
                    mGeomagneticField = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), (float) loc.getAltitude(), System.currentTimeMillis());
                }
            }
            // Only magnetic events continue past this point.
            if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
                return;
            }
            float[] values = event.values;

            float[] rotate = new float[9];
            float[] incline = new float[3];

            // The rotation matrix is computed from both sensors only when an accelerometer reading
            // exists.
            if (mAccelerometerValues != null) {
                SensorManager.getRotationMatrix(rotate, null, mAccelerometerValues, values);
            } else {
                SensorManager.remapCoordinateSystem(rotate, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotate);
            }

            SensorManager.getOrientation(rotate, incline);
            // Azimuth from the orientation is turned into degrees, adjusted for screen rotation
            // and smoothed.
            float newRotation = (float) Math.toDegrees(incline[0]);
            newRotation = compensateDisplayRotation(newRotation);
            newRotation = (float) mSmoother.average(newRotation);
            // Subtracting the declination turns the magnetic heading into a true heading once a
            // location is known.
            if (mGeomagneticField != null) {
                newRotation -= mGeomagneticField.getDeclination();
            }

            // The compass image rotates opposite to the heading so its needle keeps pointing the
            // right way.
            if (Math.abs(mRotation - newRotation) > INVALIDATE_DEGREE_THRESHOLD) {
                mRotation = newRotation;
                mCompass.setRotation(-newRotation);
                if (getMapProvider().isInitialized()) {
                    getMapProvider().notifyHeadingChanged(mRotation);
                }
            }
        }

        /**
         * Adds the screen rotation to the heading and wraps it into -180 to 180, so 120 degrees at
         * ROTATION_90 becomes 210 and then -150.
         */
        private float compensateDisplayRotation(float value) {
            int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            switch (displayRotation) {
                case Surface.ROTATION_90:
                    value += 90.0f;
                    break;
                case Surface.ROTATION_270:
                    value -= 90.0f;
                    break;
                case Surface.ROTATION_180:
                    value = -value;
                    break;
            }

            if (value > 180.0f) {
                value -= 360.0f;
            } else if (value < -180.0f) {
                value += 360.0f;
            }

            return value;
        }
    }

    /**
     * Stores the latest accelerometer values for the magnetic listener.
     */
    private class AccelerometerListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAccelerometerValues = event.values;
            }
        }
    }

    /**
     * Rotating banner presenter that slides the map controls up by the banner height when a banner
     * appears.
     */
    private class MapFragmentAdPresenter extends BannerAdRotationPresenter {

        public MapFragmentAdPresenter(Activity activity, Guide guide, ServerSideChapter currentChapter, ViewGroup bannerAdContainer, long rotationInterval) {
            super(activity, guide, bannerAdContainer, true, false, rotationInterval);
        }

        /**
         * The banner starts one height below its place and slides up while the controls make room.
         */
        @Override
        protected boolean animateAdShown(ViewGroup bannerAdContainer) {
            final int height = bannerAdContainer.getMeasuredHeight();

            animateMapControlsTranslationY(-height);

            bannerAdContainer.setTranslationY(height);
            bannerAdContainer.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();
            return true;
        }

        /**
         * Slides the banner out by its own height; the controls are moved back by hideMapPreview
         * and onStop.
         */
        @Override
        protected boolean animateAdHidden(ViewGroup bannerAdContainer) {
            bannerAdContainer.animate().translationY(bannerAdContainer.getMeasuredHeight()).setDuration(getShowAdAnimationDuration()).start();
            return true;
        }

        @Override
        protected void resetViewChanges() {
        }

        @Override
        protected int getHideAdAnimationDuration() {
            return MAP_FRAGMENT_ANIMATION_DURATION;
        }

        @Override
        protected int getShowAdAnimationDuration() {
            return MAP_FRAGMENT_ANIMATION_DURATION;
        }

    }

    /**
     * Immutable description of the displayed route, kept so the route can be redrawn with another
     * transport type or another start.
     */
    private static final class Route {

        private final RouteStartingPointType startingPointType;
        private final MapProvider.TransportType transportType;
        private final List<Location> viaPoints;
        private final Location start;
        private final Location end;

        public Route(Location start, Location end, List<Location> viaPoints, MapProvider.TransportType transportType, RouteStartingPointType startingPointType) {
            this.startingPointType = startingPointType;
            this.start = start;
            this.end = end;
            this.viaPoints = viaPoints;
            this.transportType = transportType;
        }

        public Location getStart() {
            return start;
        }

        public Location getEnd() {
            return end;
        }

        public List<Location> getViaPoints() {
            return viaPoints;
        }

        public MapProvider.TransportType getTransportType() {
            return transportType;
        }

        public RouteStartingPointType getStartingPointType() {
            return startingPointType;
        }
    }
}

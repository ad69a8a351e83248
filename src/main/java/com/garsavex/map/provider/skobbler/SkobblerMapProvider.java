/*
 * Adapts the Skobbler map SDK to the app's MapProvider contract. It prepares storage directories
 * and starts the SDK. It shows guide POIs, facilities, way points, trip items, tracks, routes and
 * a reach area, and it downloads, installs, moves and removes offline map packages. Markers are
 * TwAnnotation objects whose unique ID encodes their kind, and sets and maps keyed by that ID
 * record what is visible, what belongs to a trip and the model behind each marker. Calls must come
 * in the order onInitialize, onDisplayMap, then the SDK's onSurfaceCreated, which assigns
 * mMapView; most map methods use mMapView without a null check.
 */
package com.garsavex.map.provider.skobbler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.SKStorageManager;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapInternationalizationSettings;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapScaleView;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.realreach.SKRealReachListener;
import com.skobbler.ngx.map.realreach.SKRealReachSettings;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteInfo;
import com.skobbler.ngx.routing.SKRouteJsonAnswer;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.routing.SKRouteSettings;
import com.skobbler.ngx.routing.SKViaPoint;
import com.skobbler.ngx.util.SKLogging;
import com.skobbler.ngx.versioning.SKVersioningManager;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.DurationFormatter;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.SkobblerMapBlueprint;
import com.garsavex.network.api.SkobblerMapBlueprintRequest;
import com.garsavex.network.api.SkobblerMapBlueprintResponse;
import com.garsavex.network.api.SkobblerMapComponentRequest;
import com.garsavex.network.api.SkobblerMapComponentResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the SDK's surface, initialization, reach and route listener itself, so every callback
 * below runs against the shared fields of this one instance.
 */
public class SkobblerMapProvider
    extends MapProvider
    implements SKMapSurfaceListener,
        SKMapsInitializationListener,
        SKRealReachListener,
        SKRouteListener {
    /**
     * Default fit padding in density-independent pixels; zoomToFitBoundingBox converts it to
     * pixels when asked, so 32 becomes 64 pixels on a screen with density 2.
     */
    private static final int ZOOM_TO_FIT_PADDING_X = 32;
    private static final int ZOOM_TO_FIT_PADDING_Y = 32;
    /**
     * Given to annotations as their minimum zoom level;
     * isCurrentZoomLevelWithinMarkerVisibilityThreshold also compares the current zoom against it.
     */
    private static final int MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY = 4;
    /**
     * onActionZoom redraws a stored reach area only at or above this zoom and clears it below.
     */
    public static final int MINIMUM_ZOOM_LEVEL_REAL_REACH = 14;
    public static final int MAP_SCALE_VIEW_PADDING_X = 16;
    public static final int MAP_SCALE_VIEW_PADDING_Y = 16;
    /**
     * Annotation IDs are split into bands that getAnnotationType reads back: guide POIs use their
     * raw location ID below 1000000000, way points 1000000000 plus list index, facilities
     * 1000500000 plus facility ID, trip pins 1001000000 plus a counter, and route labels
     * 2000000000 plus route ID. The two unsaved pin IDs lie inside the trip-pin band, so code must
     * test them by equality before any range check.
     */
    private static final int OFFSET_ID_WAY_POINT = 1000000000;
    private static final int OFFSET_ID_FACILITY = 1000500000;
    private static final int ANNOTATION_ID_UNSAVED_DROPPED_PIN = 1001500001;
    private static final int ANNOTATION_ID_UNSAVED_ADDRESS_PIN = 1001500002;
    private static final int OFFSET_ID_CUSTOM_PIN = 1001000000;
    private static final int OFFSET_ID_ROUTE_ANNOTATION = 2000000000;

    /**
     * Line width passed to SKPolyline.setLineSize for every track.
     */
    public static final int TRACK_POLY_LINE_SIZE = 10;

    /**
     * Path segments joined into the SDK layout <root>/SKMaps/MapResources/Maps/v1/<version>/cache,
     * meta and package, with textures under Maps/v1/textures and Temporary and Logs beside
     * MapResources.
     */
    public static final String DIRECTORY_NAME_SKMAPS = "SKMaps";
    public static final String DIRECTORY_NAME_MAP_RESOURCES = "MapResources";
    public static final String DIRECTORY_NAME_TEMPORARY = "Temporary";
    public static final String DIRECTORY_NAME_LOGS = "Logs";
    public static final String DIRECTORY_NAME_PREINSTALLED_MAPS = "PreinstalledMaps";
    public static final String DIRECTORY_NAME_MAPS = "Maps";
    public static final String DIRECTORY_NAME_CACHE = "cache";
    public static final String DIRECTORY_NAME_META = "meta";
    public static final String DIRECTORY_NAME_V1 = "v1";
    public static final String DIRECTORY_NAME_MAP_DAY_STYLE = "daystyle/";
    private static final String DIRECTORY_NAME_PACKAGE = "package";

    private static final String DIRECTORY_NAME_TEXTURES = "textures";

    private static final String FILE_NAME_MAP_DAY_STYLE = "daystyle.json";
    /**
     * Substrings matched against component file names in onDownloadOfflineMap to choose each
     * file's progress message; ngi.dat is tested before ngi because ngi also matches ngi.dat.
     */
    private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2 = "ngi.dat";
    private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1 = "ngi";
    private static final String MAP_COMPONENT_IDENTIFIER_OVERVIEW = "overview";
    private static final String MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE = "skm";
    private static final String MAP_COMPONENT_IDENTIFIER_TEXTURES = "txg";

    /**
     * Milliseconds waited on the map view before follow-up work such as highlighting an annotation
     * or bringing one to the front.
     */
    private static final long ANNOTATION_STATE_CHANGE_DELAY = 125;
    private static final long DROP_PIN_BRING_TO_FRONT_DELAY = 500;

    /**
     * Written by setAnimating from the region-change callbacks and read through isAnimating;
     * volatile lets a reader on another thread see the latest value.
     */
    private volatile boolean mAnimating;

    /**
     * Host view from the inflated layout; it hands out the surface view and the scale view and
     * receives the lifecycle calls.
     */
    private SKMapViewHolder mSkMapViewHolder;

    /**
     * Null until onSurfaceCreated assigns it and again after onDestroy, which is why the delayed
     * runnables check it again before use.
     */
    private SKMapSurfaceView mMapView;
    private SKMapScaleView mMapScaleView;

    /**
     * The following fields are used to keep track of the Map's resources path, in which all map components related data
     * is stored and also the temporary and the logs directories.
     */
    private File mRootDirInternal;
    private File mMapResourcesDirectoryInternal;
    private File mLogsDirectory;
    /**
     * Internal paths live under the app's internal files directory, target paths under the root
     * chosen by getActualStorageDirectory; createDirectories recomputes all of them.
     */
    private File mRootDirTarget;
    private File mMapResourcesDirectoryTarget;
    private File mTemporaryDirectory;

    /**
     * Holds the current max latitude/longitude and min latitude/longitude values in order to keep track of the minimum
     * and the maximum values for all points that are added to the map, including pois and way points
     */
    private double mMinLatitude;
    /**
     * Only widened by updateMinMaxCoordinates and reset by resetMinMaxCoordinates;
     * zoomToFitCurrentItems builds its box from these four values.
     */
    private double mMinLongitude;
    private double mMaxLatitude;
    private double mMaxLongitude;

    /**
     * True while initializeSKMaps is pending; onDestroy skips the SDK teardown then, and
     * onLibraryInitialized clears it before repeating onDestroy for a provider destroyed
     * meanwhile.
     */
    private boolean mSkMapsInitializing;

    /**
     * Currently highlighted annotation or null; changed through updateSelectedItem, which also
     * redecorates the old and the new selection.
     */
    private TwAnnotation mSelectedItem;

    /**
     * A dummy annotation used to refresh the map view.
     *
     * For a certain time after items are added to the map, they are drawn without their final decorations. This view is
     * used to trigger a refresh of the map view, forcing an update to affected annotations.
     */
    private TwAnnotation mRefresher = new TwAnnotation(OFFSET_ID_ROUTE_ANNOTATION + 101);
    /**
     * Invalidates the map view; allowNetworkRequests posts it to the UI thread.
     */
    private Runnable mRefreshMapViewRunnable;

    /**
     * Whether markers are drawn; when false, the add paths skip the map view but still record
     * items, so showMarkers(true) can add them back.
     */
    private boolean mAreMarkersVisible = true;

    /**
     * Last location from notifyLocationChanged; the reach area is centred on it when no explicit
     * reference is set.
     */
    private Location mCurrentUserLocation;

    /**
     * Reach state: a range of zero or less means no reach display, and mLastRealReachSettings
     * keeps the settings last shown so onActionZoom can show them again after zooming in.
     */
    private Location mRealReachReference;
    private double mRealReachRange;
    private SKRealReachSettings mLastRealReachSettings;
    /**
     * Starts true; onResume and onPause flip it and isPaused reports it.
     */
    private boolean mPaused = true;

    /**
     * Counter behind trip pin IDs; it is pre-incremented, so the first pin gets 1001000001.
     */
    private int mLastCustomPinId;
    /**
     * Last place search result and its icon, kept so a tap on the unsaved address pin can report
     * the result and getIconForAnnotation can redecorate the pin.
     */
    private PlaceSearchResult mCurrentSearchItem;
    private MapIcon mCurrentSearchItemIcon;

    /**
     * ID of the route on screen, with 0 meaning none; dismissCurrentRoute notifies the listener
     * only when it is not 0.
     */
    private int mDisplayedRouteId;
    /**
     * Inflated distance and time label, and the annotation that carries it at the route's
     * midpoint.
     */
    private View mRouteTimeLabel;
    private SKAnnotation mRouteTimeAnnotation;

    /**
     * Marker bookkeeping relies on TwAnnotation equality by ID: non-trip and trip items, the
     * visible set now and before the latest change (diffed by updateVisibleItems), and lookups
     * from ID to track line, way point model, POI icon, trip, trip item and trip colour.
     */
    private LinkedHashSet<TwAnnotation> mNonTripItems;
    private LinkedHashSet<TwAnnotation> mTripItems;
    private Map<Integer, SKPolyline> mTrackIdToLineMap;
    private Map<Integer, MapWayPoint> mIdToWayPointMap;
    private Map<Integer, MapIcon> mPoiIdToIconMap;
    private LinkedHashSet<TwAnnotation> mCurrentVisibleItems;
    private LinkedHashSet<TwAnnotation> mPreviousVisibleItems;
    /**
     * Decoration caches for decorateAnnotation: icon key to intrinsic icon width, icon key to
     * inflated view, and icon width to anchor offset.
     */
    private Map<Integer, Integer> mDrawableIdToIconSizeMap;
    private Map<Integer, View> mIconIdToPoiIconViewMap;
    private Map<Integer, SKScreenPoint> mIconSizeToPoiOffsetMap;
    /**
     * Keeps each trip pin's annotation ID stable across setTrips calls by mapping the item's UUID
     * to the ID first assigned to it.
     */
    private Map<UUID, Integer> mPinUuidToAnnotationId;
    /**
     * Facilities currently placed, in input order; getFacilityFromAnnotation searches it by
     * facility ID.
     */
    private List<Facility> mFacilities;
    private Map<Integer, PlaceList> mTripsMap;
    private Map<Integer, PlaceListItem> mIdToTripItemsMap;
    private Map<Integer, Integer> mTripItemsToTripColorMap;

    private DistanceFormatter distanceFormatter;
    private DurationFormatter durationFormatter;
    /**
     * Wall-clock start of the last route request, used only to log how long the calculation took.
     */
    private long routeCalculationStart;

    /**
     * Maps an absolute storage root path to the ID SKStorageManager returned for it, so each root
     * is registered once.
     */
    private Map<String, Integer> storagePaths;

    /**
     * Formatters follow the app language's locale for the route label. Directories are already
     * created here, so construction throws IllegalStateException when storage cannot be prepared.
     */
    public SkobblerMapProvider(Context context) {
        super(context);

        Language language = LanguageManager.getInstance().getAppLanguage();
        Locale locale = language.getLocale();

        durationFormatter = DurationFormatter.getDefault(context);
        distanceFormatter = DistanceFormatter.getDefaultForLocale(locale);

        mRefreshMapViewRunnable = new RefreshMapView();

        mNonTripItems = new LinkedHashSet<>();
        mTripItems = new LinkedHashSet<>();
        mTrackIdToLineMap = new HashMap<>();
        mIdToWayPointMap = new HashMap<>();
        mPoiIdToIconMap = new HashMap<>();
        mCurrentVisibleItems = new LinkedHashSet<>();
        mPreviousVisibleItems = new LinkedHashSet<>();
        mDrawableIdToIconSizeMap = new HashMap<>();
        mIconIdToPoiIconViewMap = new HashMap<>();
        mIconSizeToPoiOffsetMap = new HashMap<>();
        mPinUuidToAnnotationId = new HashMap<>();
        mFacilities = new ArrayList<>();
        mTripsMap = new HashMap<>();
        mIdToTripItemsMap = new HashMap<>();
        mTripItemsToTripColorMap = new HashMap<>();
        storagePaths = new HashMap<>();

        createDirectories();
    }

    /**
     * Recomputes every directory from the internal files directory and getActualStorageDirectory,
     * so a call made after the storage preference changes moves the target paths. The internal
     * root holds map resources and logs; the target root holds map resources and the temporary
     * download area. Each missing directory is created, and a failure throws
     * IllegalStateException; the target resources case adds details about the parent directory.
     */
    private void createDirectories() {
        mRootDirInternal = new File(getInternalFilesDirectory(), DIRECTORY_NAME_SKMAPS);
        mRootDirTarget = new File(getActualStorageDirectory(), DIRECTORY_NAME_SKMAPS);
        mMapResourcesDirectoryInternal = new File(mRootDirInternal, DIRECTORY_NAME_MAP_RESOURCES);
        mMapResourcesDirectoryTarget = new File(mRootDirTarget, DIRECTORY_NAME_MAP_RESOURCES);
        mTemporaryDirectory = new File(mRootDirTarget, DIRECTORY_NAME_TEMPORARY);
        mLogsDirectory = new File(mRootDirInternal, DIRECTORY_NAME_LOGS);

        // exists is checked first because mkdirs returns false when nothing had to be created,
        // which would otherwise count as a failure.
        if ( ! mMapResourcesDirectoryInternal.exists() && ! mMapResourcesDirectoryInternal.mkdirs()) {
            throw new IllegalStateException("Could not create internal map resources directory!");
        }

        if ( ! mMapResourcesDirectoryTarget.exists() && ! mMapResourcesDirectoryTarget.mkdirs()) {
            throw new IllegalStateException(
                    "Could not create target map resources directory! Directory path: "
                            + mMapResourcesDirectoryTarget + ". Parent exists = " + mRootDirTarget.exists() + ", " +
                            "canRead = " + mRootDirTarget.canRead() + ", canWrite = " + mRootDirTarget.canWrite());
        }

        if ( ! mTemporaryDirectory.exists() && ! mTemporaryDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create temporary directory!");
        }

        if ( ! mLogsDirectory.exists() && ! mLogsDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create logs directory directory!");
        }
    }

    /**
     * Returns the user's chosen path even when it is unusable; getActualStorageDirectory applies
     * the fallback.
     */
    @Override
    public File getPreferredStorageDirectory() {
        return getPreferredStorageDirectoryStatic();
    }

    /**
     * Retrieves the <b>actual</b> storage directory, checking the preferred storage path and evaluating whether or not it
     * can be used.
     * @return The actual storage directory for this map provider, either external or internal
     */
    public static File getActualStorageDirectory() {
        // An empty preference, a missing directory, or one lacking read or write access all fall
        // back to the default external files directory from StorageManager.
        File storagePath = getPreferredStorageDirectoryStatic();

        if (storagePath == null || ! storagePath.exists() || ! storagePath.canRead() || ! storagePath.canWrite()) {
            storagePath = StorageManager.getInstance().getDefaultExternalFilesDir();
        }

        return storagePath;
    }


    /**
     * Determines, based on user preference, which directory will be used to store all map components, maps resources,
     * etc.
     * @return The maps root directory
     */
    private static File getPreferredStorageDirectoryStatic() {
        // An empty stored path means no preference and yields null.
        String storagePath = UserSharedPreferences.get().getMapStoragePath();

        return storagePath.isEmpty() ? null : new File(storagePath);
    }

    @Override
    public void onLibraryInitialized(boolean successful) {
        // Cleared first so that the onDestroy call below reaches the SDK teardown.
        mSkMapsInitializing = false;

        // A provider destroyed while the SDK was still starting had its teardown deferred; it is
        // carried out now instead of finishing setup. After an unsuccessful start nothing more
        // happens and the provider stays uninitialized.
        if (isDestroyed()) {
            onDestroy();
        } else if (successful) {
            // Registers the actual storage root and makes it the SDK's active path; a failed
            // switch is only logged, and setInitialized still runs.
            int storageId = addStoragePathIfNeeded(getActualStorageDirectory());
            SKStorageManager storageManager = new SKStorageManager();

            if ( ! storageManager.changeStoragePath(storageId)) {
                TwLog.w(getClass(), "Could not switch storage to new path with ID: " + storageId);
            }

            setInitialized();
        }
    }

    @Override
    protected MapProviderFactory.MapProviderName getProviderName() {
        return MapProviderFactory.MapProviderName.SKOBBLER;
    }

    /**
     * Directories are rebuilt first because the storage preference may have changed since
     * construction.
     */
    @Override
    protected void onInitialize() {
        createDirectories();

        UserSharedPreferences preferences = UserSharedPreferences.get();
        boolean shouldReloadMapResources = preferences.shouldReloadSkobblerMapResources();

        // If the SDK already runs and no resource reload is pending, logging is enabled and the
        // provider is marked ready at once. Otherwise the SDK is configured and started, and
        // readiness arrives later through onLibraryInitialized.
        if (SKMaps.getInstance().isSKMapsInitialized() && ! shouldReloadMapResources) {
            SKLogging.enableLogs(true);

            setInitialized();
        } else {
            // A pending reload wipes both resource directories and records the reload as done, so
            // the SDK starts from empty resource folders.
            if (shouldReloadMapResources) {
                StorageHelper.purgeDirectory(mMapResourcesDirectoryInternal);
                StorageHelper.purgeDirectory(mMapResourcesDirectoryTarget);

                preferences.setSkobblerMapResourcesReloaded(true);
            }

            SKMaps skMaps = SKMaps.getInstance();
            skMaps.setApiKey(getApplicationContext().getString(R.string.skmaps_api_key));

            // The day style is read from daystyle/daystyle.json inside the internal resources
            // directory.
            SKMapViewStyle style = new SKMapViewStyle(mMapResourcesDirectoryInternal.getPath() + File.separator + DIRECTORY_NAME_MAP_DAY_STYLE, FILE_NAME_MAP_DAY_STYLE);

            SKMapsInitSettings skMapSettings = new SKMapsInitSettings();

            // Resources and preinstalled maps come from internal storage, while downloaded maps go
            // to the target storage; each path ends with a separator.
            skMapSettings.setMapResourcesPath(mMapResourcesDirectoryInternal.getAbsolutePath() + File.separator);
            skMapSettings.setPreinstalledMapsPath(mMapResourcesDirectoryInternal.getAbsolutePath() + File.separator + DIRECTORY_NAME_PREINSTALLED_MAPS + File.separator);
            skMapSettings.setMapsPath(mMapResourcesDirectoryTarget.getAbsolutePath() + File.separator + DIRECTORY_NAME_MAPS + File.separator);
            skMapSettings.setCurrentMapViewStyle(style);
            skMapSettings.setCoreDumpPath(mLogsDirectory.getPath());

            SKLogging.enableLogs(true);

            // Set before the asynchronous start, so an onDestroy arriving in between defers the
            // SDK teardown.
            mSkMapsInitializing = true;

            skMaps.initializeSKMaps(AppState.getInstance(), SkobblerMapProvider.this, skMapSettings);
        }
    }

    /**
     * Finds the newest installed map version by listing folder names under Maps/v1 on the actual
     * storage root. A missing folder, or one holding only textures, falls back to the version
     * string from resources.
     */
    public static String getActiveMapVersion() {
        File root = new File(getActualStorageDirectory().getAbsolutePath() + File.separator + DIRECTORY_NAME_SKMAPS + File.separator + DIRECTORY_NAME_MAP_RESOURCES + File.separator + DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator);
        String activeVersion;

        if ( ! root.exists()) {
            activeVersion = AppState.getInstance().getString(R.string.skobbler_max_version);
        } else {
            List<String> versions = new ArrayList<>(Arrays.asList(root.list()));
            // The textures folder sits beside the version folders.
            versions.remove(DIRECTORY_NAME_TEXTURES);

            // Names are compared as text with a US collator and the last is taken; for folders 2
            // and 3, the result is 3.
            Collections.sort(versions, Collator.getInstance(Locale.US));

            activeVersion = ! versions.isEmpty() ? versions.get(versions.size() - 1) : AppState.getInstance().getString(R.string.skobbler_max_version);
        }

        return activeVersion;
    }

    /**
     * After the base class marks the provider ready, one verbose log line is written per installed
     * offline package; a null package array is skipped.
     */
    @Override
    protected synchronized void setInitialized() {
        super.setInitialized();

        SKPackageManager packageManager = SKPackageManager.getInstance();
        SKPackage[] installedPackages = packageManager.getInstalledPackages();

        if (installedPackages != null) {
            for (SKPackage skPackage : installedPackages) {
                TwLog.v(getClass(), "Existing offline package: " + skPackage.getName());
            }
        }
    }

    /**
     * Moves the active version's meta files and offline packages to newRoot and returns whether
     * the SDK accepted the new storage path. Steps: capture old cache and meta listings; switch
     * the preference and directories; copy meta files. Then each package group is staged in the
     * new temporary directory and uninstalled and deleted at the old place. The SDK is pointed at
     * the new root, staged packages are reinstalled, and old meta, old cache and staged files are
     * deleted. Any copy failure marks every map as not downloaded.
     */
    @Override
    public boolean moveMapFiles(File newRoot) {
        String mapVersion = getActiveMapVersion();

        // These paths and listings are taken before the preference changes, so they still describe
        // the old location.
        File v1Dir = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1);
        File versionDir = new File(v1Dir, mapVersion);

        File[] cacheFiles = new File(versionDir, DIRECTORY_NAME_CACHE).listFiles();
        File[] metaFiles = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + mapVersion + File.separator + DIRECTORY_NAME_META).listFiles();

        // From here on, mMapResourcesDirectoryTarget and mTemporaryDirectory point into newRoot,
        // or into the fallback root if newRoot is unusable.
        UserSharedPreferences.get().setMapStoragePath(newRoot.getAbsolutePath());
        createDirectories();

        boolean incompleteCopy = false;

        // Destination meta folder, built from the recomputed target directory.
        File newMeta = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + mapVersion + File.separator + DIRECTORY_NAME_META);

        // A failed meta copy removes the partial destination folder and stops; incompleteCopy then
        // skips every package move.
        if (metaFiles != null) {
            for (File metaFile : metaFiles) {
                try {
                    StorageHelper.copyFile(metaFile, new File(newMeta, metaFile.getName()));
                } catch (IOException e) {
                    incompleteCopy = true;

                    TwLog.e(getClass(), "Failed to copy meta file to new path: " + metaFile);

                    if ( ! StorageHelper.deleteFileOrDir(newMeta)) {
                        TwLog.e(getClass(), "Could not delete meta files in new path after incomplete copy!");
                    }

                    break;
                }
            }
        }

        // Package files of the active version and the texture files are pooled, then grouped by
        // file name up to the first dot. For example, 1234.skm and 1234.ngi land in group 1234,
        // while directories and names without a dot fall into the empty-string group.
        List<File> mapFiles = CollectionUtils.join(
            new File[][]{ new File(versionDir, DIRECTORY_NAME_PACKAGE).listFiles(), new File(v1Dir, DIRECTORY_NAME_TEXTURES + File.separator + DIRECTORY_NAME_V1).listFiles() }
        );

        Map<String, List<File>> packageNameFileMap = CollectionUtils.groupBy(mapFiles, new KeySelector<File, String>() {
            @Override
            public String apply(File file) {
                String fileName = file.getName();
                int indexOfPackageNameEnd = fileName.indexOf(".");

                return ! file.isDirectory() && indexOfPackageNameEnd != -1 ? fileName.substring(0, indexOfPackageNameEnd) : "";
            }
        });

        /**
         * Copy the package files to the temporary directory, remove them from the old location, then install them at
         * the new one
         */

        SKPackageManager packageManager = SKPackageManager.getInstance();

        if ( ! incompleteCopy) {
            for (Map.Entry<String, List<File>> entry : packageNameFileMap.entrySet()) {
                // The empty-key group holds names that cannot be tied to a package; they are
                // logged and left in place.
                if (entry.getKey().isEmpty()) {
                    TwLog.w(getClass(), "Invalid Skobbler map package files found during move:\n" + StringUtils.join(entry.getValue(), '\n'));

                    continue;
                }

                // Every file of a group is copied into the temporary directory before anything at
                // the old location is touched. A failed copy stops both loops, and groups handled
                // earlier stay staged.
                for (File file : entry.getValue()) {
                    try {
                        StorageHelper.copyFile(file, new File(mTemporaryDirectory, file.getName()));
                    } catch (IOException e) {
                        incompleteCopy = true;

                        TwLog.e(getClass(), "Failed to copy map file: " + file + ". Aborting partial copy.", e);

                        break;
                    }
                }

                if (incompleteCopy) {
                    break;
                }

                // Only once the whole group is staged is the package uninstalled from the SDK and
                // its old files deleted; failures here are logged and the move goes on.
                if ( ! packageManager.deleteOfflinePackage(entry.getKey())) {
                    TwLog.w(getClass(), "Failed to uninstall map packages in old destination: " + entry.getKey());
                }

                for (File file : entry.getValue()) {
                    if (file.exists() && ! file.delete()) {
                        TwLog.w(getClass(), "Failed to delete map file in old destination: " + entry.getKey());
                    }
                }
            }
        }

        // After a partial copy, all map entries are deleted from the core database, so no map is
        // listed as downloaded any more.
        if (incompleteCopy) {
            try {
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().deleteAll();
            } catch (Exception e) {
                TwLog.e(getClass(), "Failed to mark all maps as not downloaded after moving them to a new location failed!");
            }
        }

        // One install name per package, taken up to the last dot of each file name; directories
        // and dotless names map to the empty string, which the install loop skips.
        Set<String> packageNames = CollectionUtils.mapUniqueNotNull(mapFiles, new Mapper<File, String>() {
            @Override
            public String apply(File file) {
                String fileName = file.getName();
                int indexOfPackageNameEnd = fileName.lastIndexOf(".");

                return ! file.isDirectory() && indexOfPackageNameEnd != -1 ? fileName.substring(0, indexOfPackageNameEnd) : "";
            }
        });

        List<File> toBeDeleted = new ArrayList<>();

        if (metaFiles != null) {
            toBeDeleted.addAll(Arrays.asList(metaFiles));
        }

        if (cacheFiles != null) {
            toBeDeleted.addAll(Arrays.asList(cacheFiles));
        }

        // Registers the new root with the SDK, once per path, and makes it active; the preference
        // is written again only when the switch succeeds.
        int storageId = addStoragePathIfNeeded(newRoot);
        SKStorageManager storageManager = new SKStorageManager();
        boolean moveSuccessful = storageManager.changeStoragePath(storageId);

        if (moveSuccessful) {
            UserSharedPreferences.get().setMapStoragePath(newRoot.getAbsolutePath());

            // Packages are reinstalled from the staged copies only when every copy succeeded; each
            // call's status is logged.
            if ( ! incompleteCopy) {
                for (String packageName : packageNames) {
                    if ( ! packageName.isEmpty()) {
                        TwLog.i(getClass(), "Installing map package " + packageName + " at new storage location, status: " + packageManager.addOfflinePackage(mTemporaryDirectory.getAbsolutePath(), packageName));
                    }
                }
            }
        } else {
            TwLog.e(getClass(), "Failed to change SKMaps storage path, SKStorageManager returned false for changeStoragePath with ID " + storageId);
        }

        // Old meta and cache files and every staged file are deleted whether or not the switch
        // worked.
        toBeDeleted.addAll(Arrays.asList(mTemporaryDirectory.listFiles()));

        for (File file : toBeDeleted) {
            if (file.exists() && ! file.delete()) {
                TwLog.e(getClass(), "Could not delete old file: " + file);
            }
        }

        return moveSuccessful;
    }

    /**
     * Returns the SDK storage ID for a root. On first sight it registers
     * <root>/SKMaps/MapResources/Maps and caches the ID under the root's absolute path.
     */
    private int addStoragePathIfNeeded(File file) {
        String path = file.getAbsolutePath();
        Integer id = storagePaths.get(path);

        if (id == null) {
            id = new SKStorageManager().addStoragePath(new File(path, DIRECTORY_NAME_SKMAPS + File.separator + DIRECTORY_NAME_MAP_RESOURCES + File.separator + DIRECTORY_NAME_MAPS).getAbsolutePath());

            storagePaths.put(path, id);
        }

        return id;
    }

    /**
     * Replaces the container's content with the map layout and wires this provider as surface
     * listener; the surface view itself arrives later in onSurfaceCreated. The scale view starts
     * disabled and in kilometres, with text and dark parts in the first-level text colour and
     * light parts in the foreground text colour.
     */
    @Override
    protected void onDisplayMap(ViewGroup mapContainer, int guideId) {
        mapContainer.removeAllViews();

        LayoutInflater.from(mapContainer.getContext()).inflate(R.layout.skobbler_map, mapContainer, true);

        mSkMapViewHolder = (SKMapViewHolder) getMapContainer().findViewById(R.id.MapActivity_SkobblerMapView);
        mSkMapViewHolder.setMapSurfaceListener(this);

        mMapScaleView = mSkMapViewHolder.getScaleView();
        mSkMapViewHolder.setScaleViewEnabled(false);

        // The holder gets its resume call immediately, without waiting for the activity's
        // onResume.
        mSkMapViewHolder.onResume();

        final int colorBlack = ContextCompat.getColor(getApplicationContext(), R.color.FirstLevelText);
        final int colorWhite = ContextCompat.getColor(getApplicationContext(), R.color.ForegroundText);

        mMapScaleView.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS);
        mMapScaleView.setDarkerColor(colorBlack);
        mMapScaleView.setLighterColor(colorWhite);
        mMapScaleView.setTextColor(colorBlack);
        mMapScaleView.setFadeOutEnabled(false);

        mSkMapViewHolder.setScaleViewPosition(MAP_SCALE_VIEW_PADDING_X, MAP_SCALE_VIEW_PADDING_Y, 9, 12);
    }

    /**
     * Detaches listeners and clears overlays while a surface view exists, and drops the marker
     * collections. It then shuts the SDK down unless initialization is still pending. A missing
     * native method during shutdown is logged instead of propagated. Storage IDs are forgotten
     * only when the SDK was shut down, so a later start registers its roots again.
     */
    @Override
    public void onDestroy() {
        if (mMapView != null) {
            removeAllMapOverlays();

            mSkMapViewHolder.setMapSurfaceListener(null);
            mMapView.setRealReachListener(null);
            mMapView = null;
        }

        mRouteTimeLabel = null;
        mRouteTimeAnnotation = null;
        mNonTripItems = null;
        mCurrentVisibleItems = null;
        mTrackIdToLineMap = null;
        mIdToWayPointMap = null;
        mPoiIdToIconMap = null;
        mPreviousVisibleItems = null;
        mDrawableIdToIconSizeMap = null;
        mIconIdToPoiIconViewMap = null;
        mIconSizeToPoiOffsetMap = null;
        mFacilities = null;
        mTripsMap = null;
        mIdToTripItemsMap = null;
        mTripItemsToTripColorMap = null;
        mPinUuidToAnnotationId = null;

        if ( ! mSkMapsInitializing) {
            try {
                SKMaps skMaps = SKMaps.getInstance();

                skMaps.destroySKMaps();
                skMaps.finalizeLibrary();
            } catch (NoSuchMethodError e) {
                TwLog.w(getClass(), "Skobbler SDK could not find a native method!", e);
            }

            storagePaths.clear();
        }
    }

    /**
     * Forwards the pause to the holder when a map was displayed and records the paused state.
     */
    @Override
    public void onPause() {
        if (mSkMapViewHolder != null) {
            mSkMapViewHolder.onPause();
        }

        mPaused = true;
    }

    @Override
    public void onResume() {
        if (mSkMapViewHolder != null) {
            mSkMapViewHolder.onResume();
        }

        mPaused = false;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * Replaces the guide POIs shown on the map. Visible POIs that are not trip items are swapped
     * for annotations built from locations, while trip POIs stay. Equality is by ID, so
     * updateVisibleItems neither removes nor re-adds a location already shown, and its existing
     * annotation stays on the map. showOrdinals is not read.
     */
    @Override
    public void setPois(List<GuideLocation> locations, boolean showOrdinals) {
        LinkedHashSet<TwAnnotation> previousVisiblePois = new LinkedHashSet<>(
                CollectionUtils.filter(mCurrentVisibleItems, new Predicate<TwAnnotation>() {
                    @Override
                    public boolean apply(TwAnnotation candidate) {
                        return getAnnotationType(candidate) == AnnotationType.POI && ! mTripItems.contains(candidate);
                    }
                })
        );

        LinkedHashSet<TwAnnotation> currentVisiblePois = new LinkedHashSet<>();

        for (GuideLocation location : locations) {
            // Locations with invalid coordinates are logged and skipped, so they never reach any
            // collection.
            if ( ! location.hasValidCoordinates()) {
                TwLog.i(getClass(), "Skipping location " + location + " with invalid coordinates");

                continue;
            }

            int locationId = location.getLocationId();
            TwAnnotation poi = new TwAnnotation(locationId);

            poi.setLocation(new SKCoordinate(location.getLatitude(), location.getLongitude()));
            poi.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

            MapIcon icon = MapIcon.getForLocationType(location.getLocationTypeLabel());

            // A location that is the current selection is drawn highlighted right away.
            decorateAnnotation(icon, poi, mSelectedItem != null && locationId == mSelectedItem.getUniqueID());

            mPoiIdToIconMap.put(poi.getUniqueID(), icon);
            mNonTripItems.add(poi);

            updateMinMaxCoordinates(poi.getLocation());

            currentVisiblePois.add(poi);
        }

        // The previous visible set is copied before the swap so updateVisibleItems can diff old
        // against new.
        mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);

        mCurrentVisibleItems.removeAll(previousVisiblePois);
        mCurrentVisibleItems.addAll(currentVisiblePois);

        updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
    }

    /**
     * Builds and decorates one POI annotation, records its icon and bounds, and adds it to the
     * visible set. When markers are visible, it also goes straight onto the map. Returns null for
     * invalid coordinates. Passing true keeps it out of the non-trip set; both trip callers and
     * addPoi pass true.
     */
    private TwAnnotation showPoiOnMap(GuideLocation location, boolean isInTrip) {
        TwAnnotation poi = null;

        if ( ! location.hasValidCoordinates()) {
            TwLog.i(getClass(), "Skipping location " + location + " with invalid coordinates");
        } else {
            int locationId = location.getLocationId();
            poi = new TwAnnotation(locationId);

            poi.setLocation(new SKCoordinate(location.getLatitude(), location.getLongitude()));
            poi.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

            MapIcon icon = MapIcon.getForLocationType(location.getLocationTypeLabel());

            decorateAnnotation(icon, poi, mSelectedItem != null && mSelectedItem.getUniqueID() == locationId);

            mPoiIdToIconMap.put(poi.getUniqueID(), icon);

            if ( ! isInTrip) {
                mNonTripItems.add(poi);
            }

            updateMinMaxCoordinates(poi.getLocation());
            mCurrentVisibleItems.add(poi);

            if (mAreMarkersVisible) {
                mMapView.addAnnotation(poi, SKAnimationSettings.ANIMATION_NONE);
            }
        }

        return poi;
    }

    private void resetMinMaxCoordinates() {
        // Minimums start at the largest double and maximums at its negative, so the first
        // updateMinMaxCoordinates call sets all four bounds to that point.
        mMinLatitude = Double.MAX_VALUE;
        mMaxLatitude = -Double.MAX_VALUE;
        mMinLongitude = Double.MAX_VALUE;
        mMaxLongitude = -Double.MAX_VALUE;
    }

    /**
     * Replaces every facility annotation with ones built from facilities, with ID
     * OFFSET_ID_FACILITY plus facility ID; facility 42, for example, becomes 1000500042.
     * mFacilities is rebuilt with only the valid facilities, in input order, so later lookups from
     * an annotation back to its facility work.
     */
    @Override
    public void setFacilities(List<Facility> facilities) {
        LinkedHashSet<TwAnnotation> previousVisibleFacilities = new LinkedHashSet<>(
                CollectionUtils.filter(mCurrentVisibleItems, new Predicate<TwAnnotation>() {
                    @Override
                    public boolean apply(TwAnnotation candidate) {
                        return getAnnotationType(candidate) == AnnotationType.FACILITY;
                    }
                })
        );

        LinkedHashSet<TwAnnotation> currentVisibleFacilities = new LinkedHashSet<>();

        mFacilities.clear();

        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.get(i);

            if ( ! facility.hasValidCoordinates()) {
                TwLog.i(getClass(), "Skipping facility " + facility + " with invalid coordinates");

                continue;
            }

            int id = OFFSET_ID_FACILITY + facility.getId();
            TwAnnotation facilityAnnotation = new TwAnnotation(id);
            SKCoordinate location = new SKCoordinate(facility.getLatitude(), facility.getLongitude());

            facilityAnnotation.setLocation(location);

            // The icon depends on the facility type in the current app language.
            MapIcon icon = MapIcon.getForFacilityType(facility.getFacilityType(LanguageManager.getInstance().getAppLanguage()));

            decorateAnnotation(icon, facilityAnnotation, mSelectedItem != null && id == mSelectedItem.getUniqueID());

            facilityAnnotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
            updateMinMaxCoordinates(facilityAnnotation.getLocation());

            currentVisibleFacilities.add(facilityAnnotation);

            if (mAreMarkersVisible) {
                mMapView.addAnnotation(facilityAnnotation, SKAnimationSettings.ANIMATION_NONE);
            }

            mFacilities.add(facility);
            mNonTripItems.add(facilityAnnotation);
        }

        mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);

        mCurrentVisibleItems.removeAll(previousVisibleFacilities);
        mCurrentVisibleItems.addAll(currentVisibleFacilities);

        updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
    }

    @Override
    public void setReachRange(double range) {
        setReachRange(range, null);
    }

    /**
     * Stores the range in metres and an optional centre; with a null reference,
     * notifyLocationChanged keeps the reach area on the user's location.
     */
    @Override
    public void setReachRange(double range, Location reference) {
        mRealReachReference = reference;
        mRealReachRange = range;

        updateRealReachDisplay();
    }

    /**
     * A range of zero or less clears the reach display and forgets the settings. Otherwise
     * pedestrian reach in metres is shown around the reference. Without a reference it is shown
     * around the user's last reported location, which must have been reported before.
     */
    private void updateRealReachDisplay() {
        if (mRealReachRange <= 0) {
            mLastRealReachSettings = null;

            mMapView.clearRealReachDisplay();
        } else {
            mLastRealReachSettings = new SKRealReachSettings();

            SKCoordinate realReachCenter;

            if (mRealReachReference != null) {
                realReachCenter = new SKCoordinate(mRealReachReference.getLatitude(), mRealReachReference.getLongitude());
            } else {
                realReachCenter = new SKCoordinate(mCurrentUserLocation.getLatitude(), mCurrentUserLocation.getLongitude());
            }

            mLastRealReachSettings.setLocation(realReachCenter);
            mLastRealReachSettings.setMeasurementUnit(SKRealReachSettings.SKRealReachMeasurementUnit.METER);
            mLastRealReachSettings.setRange((float) mRealReachRange);
            mLastRealReachSettings.setTransportMode(SKRealReachSettings.SKRealReachVehicleType.PEDESTRIAN);

            mMapView.displayRealReachWithSettings(mLastRealReachSettings);
        }
    }

    @Override
    public void onRealReachCalculationCompleted(SKBoundingBox skBoundingBox) { }

    /**
     * Classifies an annotation by its ID band, testing from the highest band down. Examples:
     * 1001500002 is the unsaved address pin, 1001000007 a trip pin, 1000500042 a facility,
     * 1000000003 a way point and 5123 a guide POI. IDs of 2000000000 and up, such as route labels
     * and mRefresher, also land in the trip-pin branch.
     */
    private AnnotationType getAnnotationType(SKAnnotation annotation) {
        AnnotationType type;

        int id = annotation.getUniqueID();

        if (id == ANNOTATION_ID_UNSAVED_ADDRESS_PIN) {
            type = AnnotationType.UNSAVED_ADDRESS_PIN;
        } else if (id == ANNOTATION_ID_UNSAVED_DROPPED_PIN) {
            type = AnnotationType.UNSAVED_DROPPED_PIN;
        } else if (id >= OFFSET_ID_CUSTOM_PIN) {
            type = AnnotationType.CUSTOM_PIN;
        } else if (id >= OFFSET_ID_FACILITY) {
            type = AnnotationType.FACILITY;
        } else if (id >= OFFSET_ID_WAY_POINT) {
            type = AnnotationType.WAY_POINT;
        } else {
            type = AnnotationType.POI;
        }

        return type;
    }

    /**
     * Widens the tracked bounds to include the coordinate. Bounds only shrink through
     * resetMinMaxCoordinates, so items removed later still count for zoomToFitCurrentItems.
     */
    private void updateMinMaxCoordinates(SKCoordinate coordinate) {
        double latitude = coordinate.getLatitude();
        double longitude = coordinate.getLongitude();

        mMinLatitude = Math.min(mMinLatitude, latitude);
        mMaxLatitude = Math.max(mMaxLatitude, latitude);
        mMinLongitude = Math.min(mMinLongitude, longitude);
        mMaxLongitude = Math.max(mMaxLongitude, longitude);
    }

    /**
     * Adds one annotation per way point with ID OFFSET_ID_WAY_POINT plus list index, so the third
     * way point gets 1000000002 on every call. The model lookup is cleared and refilled.
     */
    @Override
    public void setWayPoints(List<MapWayPoint> wayPoints) {
        mIdToWayPointMap.clear();

        for (int i = 0; i < wayPoints.size(); i++) {
            MapWayPoint wayPointModel = wayPoints.get(i);
            int id = OFFSET_ID_WAY_POINT + i;

            TwLog.d(getClass(), "SkobblerMapProvider, generating  waypoint id: " + id);

            TwAnnotation wayPoint = new TwAnnotation(id);

            wayPoint.getLocation().setLatitude(wayPointModel.getLatitude());
            wayPoint.getLocation().setLongitude(wayPointModel.getLongitude());

            wayPoint.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

            // The model must be in mIdToWayPointMap before decorateAnnotation runs, because the
            // way point's background colour is looked up from it by ID.
            mNonTripItems.add(wayPoint);
            mIdToWayPointMap.put(id, wayPointModel);

            updateMinMaxCoordinates(wayPoint.getLocation());
            decorateAnnotation(MapIcon.WAY_POINT, wayPoint, false);

            if (mAreMarkersVisible) {
                //noinspection ConstantConditions
                mMapView.addAnnotation(wayPoint, SKAnimationSettings.ANIMATION_NONE);
            }
        }
    }

    /**
     * Draws each track as a polyline whose identifier is its position in mapTracks, starting at 0
     * on every call. Each line is kept in mTrackIdToLineMap so showMarkers can add it again.
     */
    @Override
    public void setTracks(List<MapTrack> mapTracks) {
        int lineId = 0;

        for (MapTrack track : mapTracks) {
            SKPolyline line = new SKPolyline();
            List<SKCoordinate> nodes = new ArrayList<>();

            for (MapPoint point : track.getPoints()) {
                nodes.add(pointToCoordinate(point));
            }

            line.setNodes(nodes);

            // The ARGB colour int is split into RGBA floats from 0 to 1. For example, 0x80FF0000
            // gives red 1, green 0, blue 0 and alpha 128/255, about 0.502. The same array colours
            // the outline.
            int color = track.getTrackColor();
            float alpha = Color.alpha(color) / 255.f;
            float red = Color.red(color) / 255.f;
            float green = Color.green(color) / 255.f;
            float blue = Color.blue(color) / 255.f;
            float[] floatColor = new float[] { red, green, blue, alpha };

            line.setColor(floatColor);
            line.setOutlineColor(floatColor);
            line.setLineSize(TRACK_POLY_LINE_SIZE);
            line.setIdentifier(lineId);

            mMapView.addPolyline(line);
            mTrackIdToLineMap.put(lineId, line);

            lineId++;
        }
    }

    private SKCoordinate pointToCoordinate(MapPoint point) {
        return new SKCoordinate(point.getLatitude(), point.getLongitude());
    }

    private SKCoordinate locationToCoordinate(Location location) {
        return new SKCoordinate(location.getLatitude(), location.getLongitude());
    }

    /**
     * Only a facility currently placed, found by equals in mFacilities, can be selected; its
     * annotation ID is then rebuilt from the facility ID.
     */
    @Override
    public boolean setSelectedFacility(Facility facility) {
        int id = mFacilities.indexOf(facility);

        return id >= 0 && selectAnnotation(OFFSET_ID_FACILITY + facility.getId());
    }

    @Override
    public boolean setSelectedPoi(int locationId) {
        // Negative IDs are refused without a search.
        return locationId >= 0 && selectAnnotation(locationId);
    }

    /**
     * Finds the annotation ID registered for the item and selects it; returns false only when no
     * ID is registered for the item.
     */
    @Override
    public boolean setSelectedTripItem(PlaceListItem item) {
        boolean selected;

        Integer annotationId = getAnnotationIdFromTripItem(item);

        if (annotationId != null) {
            selectAnnotation(annotationId);

            selected = true;
        } else {
            selected = false;
        }

        return selected;
    }

    /**
     * Sends a programmatic selection through onAnnotationSelected as if it were tapped. The
     * current selection with that ID is reused; otherwise the visible set is searched by ID, and
     * false means no visible annotation has that ID.
     */
    private boolean selectAnnotation(int id) {
        boolean selected = true;

        if (mSelectedItem != null && mSelectedItem.getUniqueID() == id) {
            onAnnotationSelected(mSelectedItem);
        } else {
            for (TwAnnotation annotation : mCurrentVisibleItems) {
                if (annotation.getUniqueID() == id) {
                    onAnnotationSelected(annotation);

                    return selected;
                }
            }

            selected = false;
        }

        return selected;
    }

    /**
     * Lowers the zoom in steps of 0.2 from the current level until the location lies strictly
     * inside the box the map would show, then lowers it 0.5 more for margin. For example, at zoom
     * 15 with the point first inside at 14.8, the map is set to 14.3. The map never zooms in here;
     * a point already inside only costs the 0.5 margin.
     */
    @Override
    public void zoomOutToFitLocation(Location location, boolean smoothAnimate) {
        SKCoordinate locationCoordinate = new SKCoordinate(location.getLatitude(), location.getLongitude());

        float zoomLevel = getCurrentZoomLevel();
        SKCoordinateRegion region = new SKCoordinateRegion(mMapView.getMapCenter(), getCurrentZoomLevel());

        /**
         * Zoom out until the location is within the map's bounding box.
         */

        while ( ! isCoordinateInsideBoundingBox(locationCoordinate, mMapView.getBoundingBoxForRegion(region))) {
            zoomLevel -= .2f;

            region.setZoomLevel(zoomLevel);
        }

        // Allow some additional margin between zoom level reached after the marker was fitted in view and the marker.
        zoomLevel -= .5f;

        setZoomLevel(zoomLevel, smoothAnimate);
    }

    @Override
    public void showRoute(Location startLocation, Location endLocation, TransportType transportType) {
        showRoute(Arrays.asList(startLocation, endLocation), transportType, false);
    }

    /**
     * Requests one route from the first point to the last, or back to the first when roundTrip is
     * true, with the points between as numbered via points. For A, B, C, D without a round trip,
     * the route runs A to D via B (1) and C (2); with a round trip, A, B, C gives A to A via B (1)
     * and C (2). The result arrives in onRouteCalculationCompleted or onRouteCalculationFailed.
     */
    @Override
    public void showRoute(List<Location> orderedPoints, TransportType transportType, boolean roundTrip) {
        // The copy lets remove work on the fixed-size list from Arrays.asList and leaves the
        // caller's list unchanged. At least one point is needed, and two without a round trip;
        // otherwise remove throws.
        orderedPoints = new ArrayList<>(orderedPoints);

        SKRouteManager manager = SKRouteManager.getInstance();

        // Any route shown or cached before is discarded, so only the new result is displayed.
        manager.setRouteListener(this);
        manager.clearCurrentRoute();
        manager.clearAllRoutesFromCache();

        SKRouteSettings settings = new SKRouteSettings();
        Location endLocation;
        Location startLocation = orderedPoints.remove(0);

        if (roundTrip) {
            endLocation = startLocation;
        } else {
            endLocation = orderedPoints.remove(orderedPoints.size() - 1);
        }

        settings.setDestinationCoordinate(new SKCoordinate(endLocation.getLatitude(), endLocation.getLongitude()));
        settings.setStartCoordinate(new SKCoordinate(startLocation.getLatitude(), startLocation.getLongitude()));

        if ( ! orderedPoints.isEmpty()) {
            List<SKViaPoint> viaPoints = new ArrayList<>();

            for (int i = 0, j = orderedPoints.size(); i < j; i++) {
                viaPoints.add(new SKViaPoint(i + 1, locationToCoordinate(orderedPoints.get(i))));
            }

            settings.setViaPoints(viaPoints);
        }

        // getRouteMode returns null for transport types it does not map.
        settings.setRouteMode(getRouteMode(transportType));
        settings.setMaximumReturnedRoutes(1);

        TwLog.i(getClass(), "Route calculation started...");

        routeCalculationStart = System.currentTimeMillis();

        manager.calculateRoute(settings);
    }

    /**
     * Clears the route and its label from the map. The listener is told only when a route was
     * shown; the ID is reset to 0 before notifying. interactive is true when the user tapped the
     * label.
     */
    @Override
    public void dismissCurrentRoute(boolean interactive) {
        SKRouteManager.getInstance().clearCurrentRoute();

        if (mMapView != null && mRouteTimeAnnotation != null) {
            mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
        }

        if (mDisplayedRouteId != 0) {
            int dismissedRouteId = mDisplayedRouteId;

            mDisplayedRouteId = 0;

            notifyListenerRouteDismissed(dismissedRouteId, interactive);
        }
    }

    /**
     * Shows the given trips' items and removes trip items no longer listed. Items also shown as
     * plain guide POIs leave the non-trip set and are redrawn with the trip decoration. Removed
     * trip items lose their trip, item and colour lookups, and they stay in the visible set only
     * while selected, so a highlighted marker is not deleted. A null map acts as no trips.
     */
    @Override
    public void setTrips(Map<PlaceList, List<PlaceListItem>> trips) {
        if (trips == null) {
            trips = Collections.emptyMap();
        }

        LinkedHashSet<TwAnnotation> previousVisibleItems = new LinkedHashSet<>(mTripItems);

        Set<PlaceList> lists = trips.keySet();
        LinkedHashSet<TwAnnotation> currentVisibleItems = new LinkedHashSet<>();

        for (PlaceList list : lists) {
            List<PlaceListItem> items = trips.get(list);

            for (PlaceListItem item : items) {
                TwAnnotation twAnnotation = addTripItem(item, list);

                if (twAnnotation != null) {
                    currentVisibleItems.add(twAnnotation);

                    // addTripItem returns a new instance, but set membership is by ID, so this
                    // matches an existing non-trip annotation for the same location.
                    if (mNonTripItems.contains(twAnnotation)) {
                        mNonTripItems.remove(twAnnotation);

                        mMapView.updateAnnotation(twAnnotation);
                    }
                }
            }
        }

        LinkedHashSet<TwAnnotation> toBeRemoved = new LinkedHashSet<>(previousVisibleItems);

        toBeRemoved.removeAll(currentVisibleItems);

        mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);

        for (TwAnnotation annotation : toBeRemoved) {
            int uniqueID = annotation.getUniqueID();

            mTripItems.remove(annotation);
            mIdToTripItemsMap.remove(uniqueID);
            mTripItemsToTripColorMap.remove(uniqueID);
            mTripsMap.remove(uniqueID);

            if (annotation != mSelectedItem) {
                mCurrentVisibleItems.remove(annotation);
            }
        }

        mCurrentVisibleItems.addAll(currentVisibleItems);

        updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
    }

    /**
     * Item types other than guide locations and pins produce no annotation, and so do guide
     * locations with invalid coordinates.
     */
    private TwAnnotation addTripItem(PlaceListItem item, PlaceList list) {
        TwAnnotation annotation = null;

        switch (item.getType()) {
            case GARSAVEX_LOCATION:
                annotation = showPoiFromTrip(item, list);

                break;
            case PIN:
                annotation = showPinFromTrip(item, list);

                break;
        }

        return annotation;
    }

    /**
     * Shown at once and added to the visible set without going through updateVisibleItems.
     */
    @Override
    public void addPoi(GuideLocation poi) {
        showPoiOnMap(poi, true);
    }

    /**
     * Places the single unsaved dropped pin. The selection is cleared first, which deletes a
     * previously selected unsaved pin. Any earlier dropped pin is deleted by its fixed ID, and the
     * new one is added highlighted with the pin-drop animation. After
     * DROP_PIN_BRING_TO_FRONT_DELAY milliseconds it becomes the selection, which brings it to the
     * front.
     */
    @Override
    public void dropPin(double latitude, double longitude) {
        updateSelectedItem(null);

        mMapView.deleteAnnotation(ANNOTATION_ID_UNSAVED_DROPPED_PIN);

        final TwAnnotation unsavedPin = new TwAnnotation(ANNOTATION_ID_UNSAVED_DROPPED_PIN);
        final MapIcon pinIcon = MapIcon.CUSTOM_PIN_0;

        unsavedPin.setLocation(new SKCoordinate(latitude, longitude));

        decorateAnnotation(pinIcon, unsavedPin, true);
        mMapView.addAnnotation(unsavedPin, SKAnimationSettings.ANIMATION_PIN_DROP);

        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed runnable may run after teardown, so it checks the destroyed state
                // and the map view first.
                if ( ! isDestroyed() && mMapView != null) {
                    updateSelectedItem(unsavedPin);
                }
            }
        }, DROP_PIN_BRING_TO_FRONT_DELAY);
    }

    @Override
    public void clearHighlightedItem() {
        updateSelectedItem(null);
    }

    /**
     * Reports the current region to the listener through the same path as a real map move.
     */
    @Override
    public void updateVisiblePois() {
        onMapRegionChanged(mMapView.getCurrentMapRegion());
    }

    /**
     * Builds the annotation for a trip pin. The trip colour is stored before decorating because
     * decorateAnnotation tints trip items with it. The sets are refilled with remove then add
     * because adding to a set keeps an existing equal element, and the new instance must replace
     * it.
     */
    private TwAnnotation showPinFromTrip(PlaceListItem item, PlaceList trip) {
        UUID itemId = item.getPlaceListItemId();
        Integer annotationId = mPinUuidToAnnotationId.get(item.getPlaceListItemId());

        if (annotationId == null) {
            // The counter never resets, so a known UUID keeps its earlier ID and each new UUID
            // gets the next one.
            annotationId = OFFSET_ID_CUSTOM_PIN + ++mLastCustomPinId;

            mPinUuidToAnnotationId.put(itemId, annotationId);
        }

        TwLog.d(getClass(), "SkobblerMapProvider, generating pin id: " + annotationId);

        TwAnnotation pin = new TwAnnotation(annotationId);

        mTripItemsToTripColorMap.remove(annotationId);
        mTripItemsToTripColorMap.put(annotationId, trip.getColor());

        pin.getLocation().setLatitude(item.getDoubleData(PlaceListItemDataType.LATITUDE));
        pin.getLocation().setLongitude(item.getDoubleData(PlaceListItemDataType.LONGITUDE));

        pin.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

        updateMinMaxCoordinates(pin.getLocation());

        MapIcon pinIcon = getMapIconForCustomPin(item);

        decorateAnnotation(pinIcon, pin, mSelectedItem != null && mSelectedItem.getUniqueID() == annotationId);

        if (mAreMarkersVisible) {
            //noinspection ConstantConditions
            mMapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);
        }

        mTripsMap.remove(annotationId);
        mTripsMap.put(annotationId, trip);

        mIdToTripItemsMap.remove(annotationId);
        mIdToTripItemsMap.put(annotationId, item);

        mTripItems.remove(pin);
        mTripItems.add(pin);

        mCurrentVisibleItems.remove(pin);
        mCurrentVisibleItems.add(pin);

        return pin;
    }

    /**
     * Items without a pin type use type 0.
     */
    private MapIcon getMapIconForCustomPin(PlaceListItem item) {
        Integer pinTypeId = item.getIntData(PlaceListItemDataType.PIN_TYPE_ID);

        if (pinTypeId == null) {
            pinTypeId = 0;
        }

        return MapIcon.getForCustomPin(PlaceItemPinType.getById(pinTypeId));
    }

    /**
     * Turns a trip item that refers to a guide location into a location object built from the
     * item's stored name, guide ID, coordinates, type and location ID, then shows it as a POI. Its
     * annotation ID is the location ID, so the trip item and the guide POI of the same place share
     * one ID. Colour, trip and item lookups are filled before showPoiOnMap so the decoration
     * already uses the trip colour. Returns null for invalid coordinates.
     */
    private TwAnnotation showPoiFromTrip(PlaceListItem item, PlaceList trip) {
        GuideLocation fakeLocation;
        int locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
        TwAnnotation poi = null;

        fakeLocation = new GuideLocation(
            item.getStringData(PlaceListItemDataType.NAME),
            item.getIntData(PlaceListItemDataType.GUIDE_ID),
            item.getDoubleData(PlaceListItemDataType.LATITUDE).floatValue(),
            item.getDoubleData(PlaceListItemDataType.LONGITUDE).floatValue()
        );

        if (fakeLocation.hasValidCoordinates()) {
            fakeLocation.setCategorySubId(item.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID));
            fakeLocation.setLocationId(item.getIntData(PlaceListItemDataType.LOCATION_ID));

            mTripItemsToTripColorMap.remove(locationId);
            mTripItemsToTripColorMap.put(locationId, trip.getColor());

            mTripsMap.remove(locationId);
            mTripsMap.put(locationId, trip);

            mIdToTripItemsMap.remove(locationId);
            mIdToTripItemsMap.put(locationId, item);

            poi = showPoiOnMap(fakeLocation, true);

            mTripItems.add(poi);
        }

        return poi;
    }


    /**
     * Mapping SKRouteMode method
     *
     * @param transportType
     *      The transport type for which the {@code SKRouteMode} is retrieved.
     * @return the {@code SKRouteMode} corresponding to the given {@code transportType} or null if provided transport
     * flag does not correspond to any valid value.
     */
    private SKRouteSettings.SKRouteMode getRouteMode(TransportType transportType) {
        // CAR_EFFICIENT maps to the SDK's EFFICIENT mode; every other handled case maps to the SDK
        // mode with the same name.
        SKRouteSettings.SKRouteMode mode;

        switch (transportType) {
            case CAR_SHORTEST:
                mode = SKRouteSettings.SKRouteMode.CAR_SHORTEST;

                break;
            case CAR_FASTEST:
                mode = SKRouteSettings.SKRouteMode.CAR_FASTEST;

                break;
            case CAR_EFFICIENT:
                mode = SKRouteSettings.SKRouteMode.EFFICIENT;

                break;
            case PEDESTRIAN:
                mode = SKRouteSettings.SKRouteMode.PEDESTRIAN;

                break;
            case BICYCLE_FASTEST:
                mode = SKRouteSettings.SKRouteMode.BICYCLE_FASTEST;

                break;
            case BICYCLE_SHORTEST:
                mode = SKRouteSettings.SKRouteMode.BICYCLE_SHORTEST;

                break;
            case BICYCLE_QUIETEST:
                mode = SKRouteSettings.SKRouteMode.BICYCLE_QUIETEST;

                break;
            default:
                mode = null;
        }

        return mode;
    }

    /**
     * Edges are exclusive, so a point exactly on the border counts as outside. The box is read
     * with top-left holding the higher latitude and the lower longitude.
     */
    private boolean isCoordinateInsideBoundingBox(SKCoordinate point, SKBoundingBox boundingBox) {
        SKCoordinate bottomRight = boundingBox.getBottomRight();
        SKCoordinate topLeft = boundingBox.getTopLeft();
        double minLatitude = bottomRight.getLatitude();
        double maxLatitude = topLeft.getLatitude();
        double minLongitude = topLeft.getLongitude();
        double maxLongitude = bottomRight.getLongitude();

        return minLatitude < point.getLatitude()
            && maxLatitude > point.getLatitude()
            && minLongitude < point.getLongitude()
            && maxLongitude > point.getLongitude();
    }

    /**
     * Builds the view the SDK draws for an annotation: a background and a main shape from the
     * icon, tinted by highlight state, way point colour or trip colour, and anchored by half the
     * icon width. Views are cached per icon key and shared between annotations. Non-highlighted
     * trip items are the exception: they get their own view because their tint differs per trip.
     * Without resources or an icon, the annotation is left unchanged.
     */
    @SuppressLint("InflateParams")
    private void decorateAnnotation(MapIcon icon, SKAnnotation annotation, boolean highlighted) {
        if (getResources() == null) {
            TwLog.w(getClass(), "Resources are null, aborting decoration!");

            return;
        }

        if (icon == null) {
            TwLog.e(getClass(), "Invalid drawable annotation icon aborting decoration!");

            return;
        }

        Integer annotationId = annotation.getUniqueID();

        /**
         * Way points get their colours from their names, so each way point is cached under its own annotation ID. All
         * other icons are cached under their ordinal.
         */
        int iconId;

        // Way point IDs start at 1000000000, far above any enum ordinal, so the two kinds of cache
        // key do not meet.
        if (icon == MapIcon.WAY_POINT) {
            iconId = annotationId;
        } else {
            iconId = icon.ordinal();
        }

        SKAnnotationView annotationView = new SKAnnotationView();
        View container = mIconIdToPoiIconViewMap.get(iconId);
        Integer size = mDrawableIdToIconSizeMap.get(iconId);
        SKScreenPoint offset = null;

        if (size != null) {
            offset = mIconSizeToPoiOffsetMap.get(size);
        }

        // A stored trip colour is what marks the annotation as a trip item here.
        Integer tripColor = mTripItemsToTripColorMap.get(annotationId);

        if (container == null || (tripColor != null && ! highlighted)) {
            container = getInflater().inflate(R.layout.map_poi_icon, null);

            ImageView backgroundShape = (ImageView) container.findViewById(R.id.map_pin_icon_background_shape);
            ImageView mainShape = (ImageView) container.findViewById(R.id.map_pin_icon_main_shape);

            backgroundShape.setImageResource(icon.getBackgroundResId());
            mainShape.setImageResource(icon.getIconResId());

            // The width is measured once per icon key from the main drawable's intrinsic width and
            // reused after that.
            if (size == null) {
                size = mainShape.getDrawable().getIntrinsicWidth();

                mDrawableIdToIconSizeMap.put(iconId, size);
            }

            /**
             * If the icon is not highlighted and it is going to become part of a trip, it should not be added to the
             * cache
             */
            if (tripColor == null || highlighted) {
                mIconIdToPoiIconViewMap.put(iconId, container);
            }
        }

        int backgroundTintColor;
        int mainTintColor;

        // Non-highlighted way points take their own named colour as background; everything else
        // takes the icon's colour for the highlight state.
        if (getAnnotationType(annotation) == AnnotationType.WAY_POINT && ! highlighted) {
            backgroundTintColor = ContextCompat.getColor(getApplicationContext(), getBackgroundColorResIdWayPoint(annotation));
        } else {
            backgroundTintColor = ContextCompat.getColor(getApplicationContext(), icon.getBackgroundColorResId(highlighted));
        }

        // The trip colour replaces the main tint only while not highlighted, so a highlighted trip
        // item looks like any other highlighted icon.
        if (highlighted || tripColor == null) {
            mainTintColor = ContextCompat.getColor(getApplicationContext(), icon.getIconColorResId(highlighted));
        } else {
            mainTintColor = tripColor;
        }

        updateAnnotationTint(backgroundTintColor, mainTintColor, container);

        // The reuse identifier combines icon name and both tints, so annotations differing in any
        // of them get distinct identifiers.
        String identifier = icon.name() + ":" + mainTintColor + ":" + backgroundTintColor;

        annotationView.setReuseIdentifierWithId(identifier);

        // The anchor offset is cached per width; a 48-pixel icon gets (0, 24). While size is still
        // null, no offset is set.
        if (offset == null && size != null) {
            offset = new SKScreenPoint(0, size / 2);

            mIconSizeToPoiOffsetMap.put(size, offset);
        }

        annotationView.setView(container);

        annotation.setAnnotationView(annotationView);
        annotation.setOffset(offset);
    }

    /**
     * Falls back to the default way point colour when the ID has no model or the model's icon name
     * has no matching colour resource.
     */
    private int getBackgroundColorResIdWayPoint(SKAnnotation annotation) {
        MapWayPoint model = mIdToWayPointMap.get(annotation.getUniqueID());

        return model != null ? ViewHelper.getColorIdByName(getResources(), model.getIconName(), R.color.way_point_default) : R.color.way_point_default;
    }

    private void updateAnnotationTint(final int backgroundTintColor, final int mainTintColor, final View container) {
        TwLog.d(getClass(), "currentColors " + backgroundTintColor + "; main tint: " + mainTintColor);

        ImageView backgroundShape = (ImageView) container.findViewById(R.id.map_pin_icon_background_shape);
        ImageView mainShape = (ImageView) container.findViewById(R.id.map_pin_icon_main_shape);

        // A white tint (-1) leaves the shape untinted.
        if (backgroundTintColor == -1) {
            backgroundShape.setColorFilter(null);
        } else {
            backgroundShape.setColorFilter(backgroundTintColor);
        }

        if (mainTintColor == -1) {
            mainShape.setColorFilter(null);
        } else {
            mainShape.setColorFilter(mainTintColor);
        }
    }

    /**
     * Shows a place search result as the single unsaved address pin. Result and icon are stored
     * first because tapping the pin and redecorating it read them. The pin is drawn highlighted
     * and becomes the selection after ANNOTATION_STATE_CHANGE_DELAY milliseconds.
     */
    @Override
    public void showPlaceSearchResult(PlaceSearchResult result, MapIcon icon) {
        mCurrentSearchItem = result;
        mCurrentSearchItemIcon = icon;

        updateSelectedItem(null);

        mMapView.deleteAnnotation(ANNOTATION_ID_UNSAVED_ADDRESS_PIN);

        final TwAnnotation pin = new TwAnnotation(ANNOTATION_ID_UNSAVED_ADDRESS_PIN);

        pin.setLocation(new SKCoordinate(result.getLatitude(), result.getLongitude()));

        decorateAnnotation(icon, pin, true);
        mMapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);

        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( ! isDestroyed() && mMapView != null) {
                    updateSelectedItem(pin);
                }
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
    }

    /**
     * Empties the map: resets the bounds; removes every visible annotation, all other annotations,
     * overlays and the reach display; and dismisses the route without counting it as a user
     * action.
     */
    @Override
    public void removeAllMapOverlays() {
        resetMinMaxCoordinates();

        for (SKAnnotation item : mCurrentVisibleItems) {
            mMapView.deleteAnnotation(item.getUniqueID());
        }

        mMapView.deleteAllAnnotationsAndCustomPOIs();
        mMapView.clearAllOverlays();
        mMapView.clearRealReachDisplay();

        dismissCurrentRoute(false);

        /**
         * mRefresher is kept on the map so that later updates to it force the map view to redraw the annotations that
         * were added before.
         */
        mMapView.addAnnotation(mRefresher, SKAnimationSettings.ANIMATION_NONE);
    }

    /**
     * Stores the location even before the surface exists. Once a surface exists, the reach area is
     * redrawn around the user only when nothing is selected and no fixed reference is set, and the
     * position is passed to the SDK positioner.
     */
    @Override
    public void notifyLocationChanged(Location location) {
        mCurrentUserLocation = location;

        if (mMapView != null) {
            if (mSelectedItem == null && mRealReachReference == null) {
                updateRealReachDisplay();
            }

            SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(new SKCoordinate(location.getLatitude(), location.getLongitude())));
        }
    }

    @Override
    public void centerOnLocation(Location location, boolean smoothAnimate) {
        centerOnLocation(location.getLatitude(), location.getLongitude(), smoothAnimate);
    }

    /**
     * Smooth moves animate over 1000 milliseconds; otherwise a duration of 0 jumps straight there.
     */
    @Override
    public void centerOnLocation(double latitude, double longitude, boolean smoothAnimate) {
        SKCoordinate coord = new SKCoordinate(latitude, longitude);

        if (smoothAnimate) {
            mMapView.animateToLocation(coord, 1000);
        } else {
            mMapView.animateToLocation(coord, 0);
        }
    }

    @Override
    public void notifyHeadingChanged(double newHeading) {
        if (mMapView != null) {
            mMapView.reportNewHeading(newHeading);
        }
    }

    /**
     * A smooth zoom takes 1000 milliseconds.
     */
    @Override
    public void setZoomLevel(float zoomLevel, boolean smoothAnimate) {
        if (smoothAnimate) {
            mMapView.setZoomSmooth(zoomLevel, 1000);
        } else {
            mMapView.setZoom(zoomLevel);
        }
    }

    /**
     * A negative duration falls back to an instant zoom; 0 and above animate over that many
     * milliseconds.
     */
    @Override
    public void setZoomLevel(float zoomLevel, int duration) {
        if (duration >= 0) {
            mMapView.setZoomSmooth(zoomLevel, duration);
        } else {
            setZoomLevel(zoomLevel, false);
        }
    }

    /**
     * The top-left corner is (maxLatitude, minLongitude) and the bottom-right (minLatitude,
     * maxLongitude); padding is 32 dp each way.
     */
    @Override
    public void zoomToSpan(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        zoomToFitBoundingBox(new SKBoundingBox(new SKCoordinate(maxLatitude, minLongitude), new SKCoordinate(minLatitude, maxLongitude)));
    }

    @Override
    public void zoomToSpan(BoundingBox boundingBox) {
        zoomToFitBoundingBox(boundingBoxToSkBoundingBox(boundingBox));
    }

    @Override
    public void zoomToSpan(Location topLeft, Location bottomRight) {
        zoomToFitBoundingBox(new SKBoundingBox(
                new SKCoordinate(topLeft.getLatitude(), topLeft.getLongitude()),
                new SKCoordinate(bottomRight.getLatitude(), bottomRight.getLongitude())
        ));
    }

    /**
     * Fits the bounds collected from every item added since the last reset, with 32 dp padding.
     */
    @Override
    public void zoomToFitCurrentItems() {
        SKBoundingBox boundingBox = new SKBoundingBox(
            new SKCoordinate(mMaxLatitude, mMinLongitude),
            new SKCoordinate(mMinLatitude, mMaxLongitude)
        );

        TwLog.d(getClass(), "Max lat=" + mMaxLatitude + "\n" + "Min lng=" + mMinLongitude + "\nMin lat=" + mMinLatitude + "\nMax lng=" + mMaxLongitude);

        zoomToFitBoundingBox(boundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
    }

    @Override
    public void zoomToFit(Location... locations) {
        zoomToFit(ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, locations);
    }

    /**
     * Computes the box around the locations and fits it; here the padding is taken as pixels and
     * not converted.
     */
    @Override
    public void zoomToFit(int paddingPixelsX, int paddingPixelsY, Location... locations) {
        double minLatitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        for (Location location : locations) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            minLatitude = Math.min(minLatitude, latitude);
            maxLatitude = Math.max(maxLatitude, latitude);
            minLongitude = Math.min(minLongitude, longitude);
            maxLongitude = Math.max(maxLongitude, longitude);
        }

        SKBoundingBox boundingBox = new SKBoundingBox(
            new SKCoordinate(maxLatitude, minLongitude),
            new SKCoordinate(minLatitude, maxLongitude)
        );

        zoomToFitBoundingBox(boundingBox, paddingPixelsX, paddingPixelsY, false);
    }

    /**
     * Converts the box the map currently shows into the app's model.
     */
    @Override
    public BoundingBox getCurrentBoundingBox() {
        return skBoundingBoxToBoundingBox(mMapView.getBoundingBoxForRegion(mMapView.getCurrentMapRegion()));
    }

    private SKBoundingBox boundingBoxToSkBoundingBox(BoundingBox boundingBox) {
        return new SKBoundingBox(
                new SKCoordinate(boundingBox.getMaximumLatitude(), boundingBox.getMinimumLongitude()),
                new SKCoordinate(boundingBox.getMinimumLatitude(), boundingBox.getMaximumLongitude())
        );
    }

    /**
     * Arguments go in the order bottom latitude, top latitude, left longitude, right longitude,
     * matching the getters read in boundingBoxToSkBoundingBox.
     */
    private BoundingBox skBoundingBoxToBoundingBox(SKBoundingBox boundingBox) {
        SKCoordinate bottomRight = boundingBox.getBottomRight();
        SKCoordinate topLeft = boundingBox.getTopLeft();

        return new BoundingBox(
                bottomRight.getLatitude(),
                topLeft.getLatitude(),
                topLeft.getLongitude(),
                bottomRight.getLongitude()
        );
    }

    private SKCoordinate locationToSkCoordinate(Location location) {
        return new SKCoordinate(location.getLatitude(), location.getLongitude());
    }

    private void zoomToFitBoundingBox(SKBoundingBox boundingBox) {
        zoomToFitBoundingBox(boundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
    }

    /**
     * When asked, the paddings are converted from dp to pixels with the display density and
     * truncated to int; the last two fitBoundingBox arguments are passed as 0.
     */
    private void zoomToFitBoundingBox(SKBoundingBox boundingBox, int paddingX, int paddingY, boolean convertPaddingToPixels) {
        if (convertPaddingToPixels) {
            paddingX = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    paddingX,
                    getResources().getDisplayMetrics()
            );
            paddingY = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    paddingY,
                    getResources().getDisplayMetrics()
            );
        }

        mMapView.fitBoundingBox(boundingBox, paddingX, paddingY, 0, 0);
    }

    @Override
    public float getCurrentMaxZoomLevel() {
        return getAbsoluteMaxZoomLevel();
    }

    @Override
    public float getMinimumZoomLevelForMarkerVisibility() {
        return MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY;
    }

    @Override
    public boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold() {
        // True at zoom 4 and above.
        return mMapView.getZoomLevel() >= MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY;
    }

    @Override
    public float getCurrentZoomLevel() {
        return mMapView.getZoomLevel();
    }

    /**
     * Adds up the bytes moveMapFiles works on: the textures folder plus the meta and package
     * folders of the active version.
     */
    @Override
    public long getMoveableFilesSizeBytes() {
        File v1 = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1);
        File version = new File(v1, getActiveMapVersion());
        long sizeBytes = StorageHelper.getSizeBytesRecursive(new File(v1, DIRECTORY_NAME_TEXTURES)) + StorageHelper.getSizeBytesRecursive(new File(version, DIRECTORY_NAME_META)) + StorageHelper.getSizeBytesRecursive(new File(version, DIRECTORY_NAME_PACKAGE));

        return sizeBytes;
    }

    /**
     * Empty: this provider keeps a fixed maximum of 19.
     */
    @Override
    public void setCurrentMaxZoomLevel(float maxZoomLevel) { }

    @Override
    public float getAbsoluteMaxZoomLevel() {
        return 19.0f;
    }

    @Override
    public float getAbsoluteMinimumZoomLevel() {
        return 1.0f;
    }

    /**
     * Showing re-adds all stored track lines and, if markers were hidden, every visible
     * annotation. Hiding removes all annotations and overlays, tracks included, but puts back the
     * selection and the route label. The flag is written last because the show branch needs its
     * old value. After the delay the selection and route label are brought to front, using
     * mRefresher's ID when either is absent.
     */
    @Override
    public void showMarkers(boolean show) {
        if (show) {
            for (SKPolyline line : mTrackIdToLineMap.values()) {
                mMapView.addPolyline(line);
            }

            if ( ! mAreMarkersVisible) {
                for (SKAnnotation poi : mCurrentVisibleItems) {
                    mMapView.addAnnotation(poi, SKAnimationSettings.ANIMATION_NONE);
                }
            }
        } else {
            mMapView.deleteAllAnnotationsAndCustomPOIs();
            mMapView.clearAllOverlays();

            if (mSelectedItem != null) {
                mMapView.addAnnotation(mSelectedItem, SKAnimationSettings.ANIMATION_NONE);
            }

            if (mRouteTimeAnnotation != null) {
                mMapView.addAnnotation(mRouteTimeAnnotation, SKAnimationSettings.ANIMATION_NONE);
            }
        }

        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( ! isDestroyed() && mMapView != null) {
                    mMapView.bringToFrontAnnotationWithID(mSelectedItem != null ? mSelectedItem.getUniqueID() : mRefresher.getUniqueID());
                    mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation != null ? mRouteTimeAnnotation.getUniqueID() : mRefresher.getUniqueID());
                }
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);

        mAreMarkersVisible = show;
    }

    @Override
    public boolean areMarkersVisible() {
        return mAreMarkersVisible;
    }

    @Override
    public Point getScreenPointForLocation(Location location) {
        return getScreenPointForLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * Screen coordinates are truncated to whole pixels.
     */
    @Override
    public Point getScreenPointForLocation(double latitude, double longitude) {
        Point screenPoint = new Point();

        SKScreenPoint screenCoords = mMapView.coordinateToPoint(new SKCoordinate(latitude, longitude));

        screenPoint.x = (int) screenCoords.getX();
        screenPoint.y = (int) screenCoords.getY();

        return screenPoint;
    }

    @Override
    public Point getMapCenterScreenPoint() {
        return getScreenPointForLocation(getMapCenterLocation());
    }

    /**
     * Builds a Location for the map centre with the provider name Center Location.
     */
    @Override
    public Location getMapCenterLocation() {
        Location mapCenterLocation = new Location("Center Location");
        SKCoordinate centerCoordinates = mMapView.getMapCenter();

        mapCenterLocation.setLatitude(centerCoordinates.getLatitude());
        mapCenterLocation.setLongitude(centerCoordinates.getLongitude());

        return mapCenterLocation;
    }

    /**
     * Allows or disallows map data requests over the network and refreshes the map view.
     *
     * @param allow
     *      Whether or not the map may request map component data from the network.
     */
    @Override
    public void allowNetworkRequests(boolean allow) {
        TwLog.d(getClass(), "allowNetworkRequests(), will refresh map view, thread: " + Thread.currentThread());
        // true selects connectivity mode 1 and false selects mode 2; the refresh then runs on the
        // UI thread.
        SKMaps.getInstance().setConnectivityMode(allow ? (byte) 1 : (byte) 2);

        runOnUiThread(mRefreshMapViewRunnable);
    }

    @Override
    public boolean supportsMapRotation() {
        return true;
    }

    @Override
    public void enableManualMapRotation(boolean enable) {
        mMapView.getMapSettings().setMapRotationEnabled(enable);
    }

    /**
     * Bearing 0, animated over 1000 milliseconds or applied instantly.
     */
    @Override
    public void rotateMapToNorth(boolean smoothAnimate) {
        if (smoothAnimate) {
            mMapView.animateToBearing(0, true, 1000);
        } else {
            mMapView.animateToBearing(0, false, 0);
        }
    }

    @Override
    public void rotateMapByAngle(float angle, boolean smoothAnimate) {
        if (smoothAnimate) {
            mMapView.animateToBearing(angle, true, 1000);
        } else {
            mMapView.animateToBearing(angle, false, 0);
        }
    }

    @Override
    public boolean supportsFollowUser() {
        return true;
    }

    /**
     * Following disables panning and enables the rotating-map heading mode and anchored zoom;
     * turning it off reverses all three. The last known location, if any, is set as the current
     * position.
     */
    @Override
    public void enableFollowUser(boolean enable) {
        SKMapSettings settings = mMapView.getMapSettings();

        settings.setMapPanningEnabled(! enable);
        settings.setHeadingMode(enable ? SKMapSettings.SKHeadingMode.ROTATING_MAP : SKMapSettings.SKHeadingMode.NONE);
        settings.setZoomWithAnchorEnabled(enable);

        Location location = LocationManager.getInstance().getLastKnownLocation();

        if (location != null) {
            mMapView.setPositionAsCurrent(new SKCoordinate(location.getLatitude(), location.getLongitude()), 1, false);
        }
    }

    @Override
    public boolean supportsMapScaleIndicator() {
        return true;
    }

    /**
     * The unit is reapplied from getDistanceUnit on each enable, so a change made while hidden
     * shows up.
     */
    @Override
    public void enableMapScaleIndicator(boolean enable) {
        if (enable) {
            mSkMapViewHolder.setScaleViewEnabled(true);

            mMapScaleView.setVisibility(View.VISIBLE);
            mMapScaleView.invalidate();
            mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(getDistanceUnit()));
        } else {
            mSkMapViewHolder.setScaleViewEnabled(false);

            mMapScaleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSetDistanceUnit(DistanceUnit unit) {
        mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(unit));
    }

    /**
     * Units other than kilometres and miles fall back to kilometres.
     */
    private final SKMaps.SKDistanceUnitType distanceUnitToSKDistanceUnitType(DistanceUnit unit) {
        SKMaps.SKDistanceUnitType skUnit;

        switch (unit) {
            case KILOMETERS:
                skUnit = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;

                break;
            case MILES:
                skUnit = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET;

                break;
            default:
                skUnit = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;

                break;
        }

        return skUnit;
    }


    /**
     * Downloads one offline map for the guide's pending map entry into the temporary directory and
     * reports progress through messageProxy. It asks the API for a blueprint at this app's map
     * version, fetches and unpacks the meta archive once per meta version, then streams each
     * component file. Returns false when a blueprint, meta or component step fails; installing
     * happens separately in onInstallOfflineMap.
     */
    @Override
    public boolean onDownloadOfflineMap(Guide guide, Handler messageProxy) {
        boolean success = true;
        UserSharedPreferences preferences = UserSharedPreferences.get();

        SkobblerMapBlueprintRequest request = new SkobblerMapBlueprintRequest(getApplicationContext(), LanguageManager.getInstance().getAppLanguage(), guide.getPendingMapEntry().getLocationId());

        request.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.SKOBBLER.id);
        request.addQueryParams("map_version", getString(R.string.skobbler_max_version));

        SkobblerMapBlueprintResponse response = getNetworkManager().execute(request);

        if (response != null && response.isApiStatusOK()) {
            SkobblerMapBlueprint blueprint = response.getMapBlueprint();
            List<String> mapFileUrls = blueprint.getMapFileUrls();

            // Meta data is shared per meta version; a version already marked downloaded in the
            // preferences is not fetched again.
            if ( ! preferences.isSkobblerMetaDownloaded(blueprint.getMetaVersionString())) {
                SkobblerMapComponentRequest metaRequest;

                try {
                    metaRequest = new SkobblerMapComponentRequest(blueprint.getMetaUrl());
                } catch (MalformedURLException e) {
                    throw new IllegalStateException("Could not create meta request!", e);
                }

                SkobblerMapComponentResponse metaResponse = getNetworkManager().execute(metaRequest);

                if (metaResponse != null && ! metaResponse.requestFailed()) {
                    File metaDir = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + blueprint.getMetaVersionString() + File.separator + DIRECTORY_NAME_META);

                    // Extraction failures are split by type: IllegalStateException, thrown on
                    // cancellation or a failed mkdirs, reports message code 24, and any other
                    // exception reports code 13. Both leave success false.
                    try {
                        if ( ! metaDir.exists() && ! metaDir.mkdirs()) {
                            throw new IllegalStateException("Could not create meta directory!");
                        }

                        // The renamer keeps every name but runs once per entry, which lets a
                        // cancellation stop the extraction with IllegalStateException. The meta
                        // version is marked downloaded only after extraction finishes.
                        StorageHelper.tarExtract(metaResponse.getStream(), metaDir, metaResponse.getContentLength(), messageProxy, 35, guide, new StorageHelper.FileRenamer() {
                            @Override
                            public String doRename(String inFileName) throws IllegalStateException {
                                if (isMapInstallCancelled()) {
                                    throw new IllegalStateException("Map install cancelled!");
                                }

                                return inFileName;
                            }
                        });

                        preferences.setSkobblerMetaDownloaded(blueprint.getMetaVersionString(), true);
                    } catch (IllegalStateException e) {
                        success = false;

                        TwLog.e(getClass(), "Meta download cancelled", e);

                        StorageHelper.sendProgressMessage(messageProxy, 24, 100L, 100L, guide);
                    } catch (Exception e) {
                        success = false;

                        TwLog.e(getClass(), "Meta download failed", e);

                        StorageHelper.sendProgressMessage(messageProxy, 13, 100L, 100L, guide);
                    }
                } else {
                    success = false;

                    TwLog.e(getClass(), "Meta download failed");

                    StorageHelper.sendProgressMessage(messageProxy, 13, 100L, 100L, guide);
                }
            }

            // The proxy first receives message 43 with the number of component files in arg1,
            // handled synchronously through handleMessage.
            if (success) {
                Message msg = messageProxy.obtainMessage(43);

                msg.arg1 = mapFileUrls.size();

                messageProxy.handleMessage(msg);

                for (String urlString : mapFileUrls) {
                    int progressMessage = 0;
                    // The name keeps its leading slash, so a URL ending in /1234.skm gives
                    // /1234.skm; the two-argument File constructor used later still places it
                    // inside the temporary directory.
                    String fileName = urlString.substring(urlString.lastIndexOf("/"), urlString.length());

                    if (fileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2)) {
                        progressMessage = 40;
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1)) {
                        progressMessage = 39;
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_OVERVIEW)) {
                        // For guides that are not cities, the overview component is fetched only
                        // when there are no map entries for the guide's location ID, or when all
                        // of them are the guide's own location. Once a map for another location is
                        // present, the file is skipped.
                        if (guide.getCategorySubId() != LocationTypeLabel.CITY.id) {
                            List<LocationMapEntry> existingEntries = new ArrayList<>();

                            // A query failure leaves existingEntries empty, which counts as the
                            // first map and keeps the overview.
                            try {
                                existingEntries = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuideMapEntries(guide.getLocationId());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            boolean isFirstNonFull = true;

                            for (LocationMapEntry entry : existingEntries) {
                                if (entry.getLocationId() != guide.getLocationId()) {
                                    isFirstNonFull = false;

                                    break;
                                }
                            }

                            if ( ! isFirstNonFull) {
                                continue;
                            }
                        }

                        progressMessage = 36;
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE)) {
                        progressMessage = 37;
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_TEXTURES)) {
                        progressMessage = 38;
                    }

                    SkobblerMapComponentRequest componentRequest;

                    try {
                        // A malformed component URL aborts the whole download with
                        // IllegalStateException instead of returning false.
                        componentRequest = new SkobblerMapComponentRequest(urlString);
                    } catch (MalformedURLException e) {
                        throw new IllegalStateException("Could not create component request!", e);
                    }

                    SkobblerMapComponentResponse componentResponse = getNetworkManager().execute(componentRequest);

                    if (componentResponse != null && ! componentResponse.requestFailed()) {
                        try {
                            // The kill switch lets the copy stop with IllegalStateException when
                            // the install is cancelled. Write errors return false with code 13,
                            // and cancellation returns false with code 24.
                            StorageHelper.writeInputStreamToFile(
                                componentResponse.getStream(),
                                new File(mTemporaryDirectory, fileName),
                                componentResponse.getContentLength(),
                                messageProxy,
                                progressMessage,
                                guide,
                                new SkobblerMapComponentDownloadKillSwitch()
                            );
                        } catch (IOException e) {
                            success = false;

                            TwLog.e(getClass(), "Failed saving map component to disk", e);

                            StorageHelper.sendProgressMessage(messageProxy, 13, 100L, 100L, guide);

                            return success;
                        } catch (IllegalStateException e) {
                            success = false;

                            TwLog.e(getClass(), "Map install cancelled", e);

                            StorageHelper.sendProgressMessage(messageProxy, 24, 100L, 100L, guide);

                            return success;
                        }
                    } else {
                        // A missing or failed response ends the loop with false, without a
                        // progress message.
                        success = false;

                        break;
                    }
                }
            }
        } else {
            success = false;

            TwLog.d(getClass(), "Null response!");
        }

        return success;
    }

    /**
     * Installs every package staged in the temporary directory, first raising the SDK's local map
     * version to the app's target version when it is lower. It then records the map entry and its
     * guide mapping in the core database. Cancellation is checked before each file and each
     * package. The result reflects cancellation, the version update and the database writes;
     * install statuses are only logged, the last one at verbose level.
     */
    @Override
    public boolean onInstallOfflineMap(Guide guide) {
        boolean successful = false;

        if ( ! isMapInstallCancelled()) {
            String[] fileNames = mTemporaryDirectory.list();
            HashSet<String> packageNames = new HashSet<>();
            SKPackageManager packageManager = SKPackageManager.getInstance();

            for (String fileName : fileNames) {
                if (isMapInstallCancelled()) {
                    return false;
                }

                // The package name is the file name up to its last dot, and the set keeps one
                // entry per package; for example, 1234.skm and 1234.ngi give the single name 1234.
                packageNames.add(fileName.substring(0, fileName.lastIndexOf(".")));
            }

            String targetVersion = getString(R.string.skobbler_max_version);
            // The target version from resources must parse as an integer.
            int intTargetVersion = Integer.valueOf(targetVersion);
            SKVersioningManager versioningManager = SKVersioningManager.getInstance();
            int skobblerLocalVersion = versioningManager.getLocalMapVersion();

            TwLog.i(getClass(), "Installing new map of version " + targetVersion + " while Skobbler SDK local version is " + skobblerLocalVersion);

            if (intTargetVersion > skobblerLocalVersion && ! versioningManager.updateMapsVersion(intTargetVersion)) {
                TwLog.e(getClass(), "Could not update Skobbler SDK version to the app's target version!");
                CrashLogger.getInstance().logException(new IllegalStateException("Could not update Skobbler SDK version to the app's target version!"));

                return false;
            }

            int result = 0;

            for (String packageName : packageNames) {
                if (isMapInstallCancelled()) {
                    return false;
                }

                result = packageManager.addOfflinePackage(mTemporaryDirectory.getPath(), packageName);
            }

            TwLog.v(getClass(), "Status: " + result);

            LocationMapEntry mapEntry = guide.getPendingMapEntry();

            mapEntry.setVersion(targetVersion);

            long now = System.currentTimeMillis();

            // The stored time is epoch milliseconds shifted by the default zone's offset at that
            // instant; in a zone at UTC+2 it is two hours less than the current epoch time.
            now -= TimeZone.getDefault().getOffset(now);

            mapEntry.setLastUpdated(now);

            try {
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().createOrUpdate(mapEntry);
                // The guide's map is known from now on (installed maps of a guide, maps other guides still use)
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapGuideMappingDao().executeRaw(
                        "INSERT OR IGNORE INTO LocationMapGuideMapping (locationId, guideId) VALUES (?, ?)",
                        String.valueOf(mapEntry.getLocationId()), String.valueOf(guide.getGuideId()));

                successful = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return successful;
    }

    /**
     * Uninstalls the package named after the pending map entry's location ID and deletes its
     * database row. For a non-city guide, removing another area's map also removes the guide's
     * overview package once every remaining entry is the guide's own location. Returns true only
     * when every required step succeeded.
     */
    @Override
    protected boolean onRemoveOfflineMap(Guide guide, Handler progressProxy) {
        boolean removalSucceeded = false;

        int mapEntryLocationId = guide.getPendingMapEntry().getLocationId();
        SKPackageManager packageManager = SKPackageManager.getInstance();
        boolean success = packageManager.deleteOfflinePackage(String.valueOf(mapEntryLocationId));

        if (success) {
            try {
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().deleteById(mapEntryLocationId);

            } catch (SQLException e) {
                TwLog.e(getClass(), "Failed to delete map entry!", e);

                success = false;
            }
        }

        if (success) {
            if (guide.getCategorySubId() != LocationTypeLabel.CITY.id && mapEntryLocationId != guide.getLocationId()) {
                List<LocationMapEntry> guideMapEntries = new ArrayList<>();

                try {
                    guideMapEntries = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuideMapEntries(guide.getGuideId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                boolean isLastNonFull = true;

                for (LocationMapEntry locationMapEntry : guideMapEntries) {
                    if (locationMapEntry.getLocationId() != guide.getLocationId()) {
                        isLastNonFull = false;

                        break;
                    }
                }

                if (isLastNonFull) {

                    // The overview package is named <guide location ID>-overview, for example
                    // 1234-overview; a package that is not installed counts as removed.
                    final String overviewMapId = String.valueOf(guide.getLocationId()) + "-" + MAP_COMPONENT_IDENTIFIER_OVERVIEW;
                    SKPackage[] installedPackages = packageManager.getInstalledPackages();
                    SKPackage overviewPackage = CollectionUtils.find(Arrays.asList(installedPackages), new Predicate<SKPackage>() {
                        @Override
                        public boolean apply(SKPackage candidate) {
                            return candidate.getName().equals(overviewMapId);
                        }
                    });

                    if ((overviewPackage == null) || packageManager.deleteOfflinePackage(overviewMapId)) {
                        success = true;
                    } else {
                        success = false;
                    }
                }
            }

            removalSucceeded = success;
        }

        return removalSucceeded;
    }

    /**
     * Wipes both SKMaps roots, internal and target, and recreates the empty directory tree.
     */
    @Override
    protected void onDeleteAllMapData() {
        StorageHelper.purgeDirectory(mRootDirInternal);
        StorageHelper.purgeDirectory(mRootDirTarget);

        createDirectories();
    }

    /**
     * Finishes map setup on the UI thread once the SDK surface exists. It stores the surface view,
     * hooks reach results, places mRefresher and hides the placeholder background. It turns on SDK
     * POIs and the current position, and labels the map in the app language with English fallback,
     * showing local and international names. It seeds the positioner with the last known location,
     * then reports the map view as created. A provider destroyed before the runnable runs is left
     * untouched.
     */
    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder) {
        runOnUiThread(new Runnable() {
            public void run() {
                if ( ! isDestroyed()) {
                    mMapView = mSkMapViewHolder.getMapSurfaceView();

                    mMapView.setRealReachListener(SkobblerMapProvider.this);
                    mMapView.addAnnotation(mRefresher, SKAnimationSettings.ANIMATION_NONE);

                    getMapContainer().findViewById(R.id.MapActivity_SkobblerMapBackground).setVisibility(View.GONE);

                    SKMapSettings settings = mMapView.getMapSettings();

                    settings.setCityPoisShown(true);
                    settings.setGeneratedPoisShown(true);
                    settings.setImportantPoisShown(true);
                    settings.setCurrentPositionShown(true);
                    settings.setHeadingMode(SKMapSettings.SKHeadingMode.NONE);
                    settings.setZoomWithAnchorEnabled(false);
                    settings.setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType.CUSTOM_IMAGE);

                    SKMapInternationalizationSettings internationalizationSettings = new SKMapInternationalizationSettings();

                    internationalizationSettings.setPrimaryLanguage(getSklanguage());
                    internationalizationSettings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
                    internationalizationSettings.setShowBothLabels(true);
                    internationalizationSettings.setBackupTranslit(true);
                    internationalizationSettings.setFirstLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
                    internationalizationSettings.setSecondLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);

                    settings.setMapInternationalizationSettings(internationalizationSettings);

                    Location location = LocationManager.getInstance().getLastKnownLocation();

                    if (location != null) {
                        SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(new SKCoordinate(location.getLatitude(), location.getLongitude())));
                    }

                    setMapViewCreated(true);
                }
            }
        });
    }

    /**
     * Synchronized on this provider; readers go through the volatile field.
     */
    private synchronized void setAnimating(boolean animating) {
        mAnimating = animating;
    }

    /**
     * German, French, Spanish and Italian map to their SDK languages; every other app language
     * uses English.
     */
    private SKMaps.SKLanguage getSklanguage() {
        SKMaps.SKLanguage language;

        switch (LanguageManager.getInstance().getAppLanguage()) {
            case de:
                language = SKMaps.SKLanguage.LANGUAGE_DE;

                break;
            case fr:
                language = SKMaps.SKLanguage.LANGUAGE_FR;

                break;
            case es:
                language = SKMaps.SKLanguage.LANGUAGE_ES;

                break;
            case it:
                language = SKMaps.SKLanguage.LANGUAGE_IT;

                break;
            default:
                language = SKMaps.SKLanguage.LANGUAGE_EN;

                break;
        }

        return language;
    }

    @Override
    public void onInternetConnectionNeeded() { }

    @Override
    public void onRotateMap() { }

    private class RefreshMapView implements Runnable {
        @Override
        public void run() {
            if (mMapView != null) {
                mMapView.invalidate();
            }
        }
    }

    /**
     * The visible box is captured now, and the listener is notified on the UI thread.
     */
    @Override
    public void onActionPan() {
        if (mMapView != null) {
            runOnUiThread(new NotifyScrollEvent(getCurrentBoundingBox()));
        }
    }

    /**
     * Notifies the listener of zoom and box on the UI thread, then ties an active reach area to
     * zoom 14. It is shown again at 14 or more while absent and cleared below 14 while present. A
     * null box or one whose corners coincide counts as absent. For example, at zoom 13.5 with a
     * drawn area the display is cleared, and zooming back to 14.2 redraws it from
     * mLastRealReachSettings.
     */
    @Override
    public void onActionZoom() {
        runOnUiThread(new NotifyZoomEvent(mMapView.getZoomLevel(), getCurrentBoundingBox()));

        if (mLastRealReachSettings != null) {
            SKBoundingBox realReachBox = mMapView.getRealReachBoundingBox();

            SKCoordinate bottomRight;
            SKCoordinate topLeft;

            bottomRight = realReachBox != null ? realReachBox.getBottomRight() : null;
            topLeft = realReachBox != null ? realReachBox.getTopLeft() : null;

            boolean realReachShown;

            if (bottomRight == null || topLeft == null) {
                realReachShown = false;
            } else {
                realReachShown = bottomRight.getLatitude() != topLeft.getLatitude() || bottomRight.getLongitude() != topLeft.getLongitude();
            }

            float zoomLevel = mMapView.getZoomLevel();

            if (zoomLevel >= MINIMUM_ZOOM_LEVEL_REAL_REACH && ! realReachShown) {
                mMapView.displayRealReachWithSettings(mLastRealReachSettings);
            } else if (zoomLevel < MINIMUM_ZOOM_LEVEL_REAL_REACH && realReachShown) {
                mMapView.clearRealReachDisplay();
            }
        }
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
        setAnimating(true);
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        setAnimating(false);
    }

    /**
     * Region changes are forwarded as zoom level and centre coordinates.
     */
    @Override
    public void onMapRegionChanged(SKCoordinateRegion newRegion) {
        notifyListenerMapRegionChanged(newRegion.getZoomLevel(), newRegion.getCenter().getLatitude(), newRegion.getCenter().getLongitude());
    }

    @Override
    public void onDoubleTap(SKScreenPoint point) { }

    /**
     * A tap on the map is reported first, and the selection is cleared only if the listener
     * returns true.
     */
    @Override
    public void onSingleTap(SKScreenPoint point) {
        SKCoordinate coordinates = mMapView.pointToCoordinate(point);

        if (notifyListenerMapTapped(coordinates.getLatitude(), coordinates.getLongitude(), point.getX(), point.getY()))  {
            updateSelectedItem(null);
        }
    }

    @Override
    public void onLongPress(SKScreenPoint point) {
        SKCoordinate coordinates = mMapView.pointToCoordinate(point);

        notifyListenerMapLongPressed(coordinates.getLatitude(), coordinates.getLongitude(), point.getX(), point.getY());
    }

    @Override
    public void onMapActionDown(SKScreenPoint point) { }

    @Override
    public void onMapActionUp(SKScreenPoint point) { }

    @Override
    public void onMapPOISelected(SKMapPOI mapPOI) { }

    @Override
    public void onPOIClusterSelected(SKPOICluster cluster) { }

    /**
     * Handles taps on annotations, both from the SDK and from selectAnnotation. The unsaved
     * address and dropped pins and the route label are matched first by ID, because their IDs fall
     * into the trip-pin band. A tap on the route label dismisses the route as a user action. Other
     * annotations report their model to the listener, whose returned flag decides whether the
     * annotation is highlighted after ANNOTATION_STATE_CHANGE_DELAY milliseconds. The cast relies
     * on every annotation being a TwAnnotation, as all annotations created here are.
     */
    @Override
    public void onAnnotationSelected(final SKAnnotation annotation) {
        final TwAnnotation twAnnotation = (TwAnnotation) annotation;
        int id = annotation.getUniqueID();
        SKScreenPoint point = mMapView.coordinateToPoint(annotation.getLocation());

        if (id == ANNOTATION_ID_UNSAVED_ADDRESS_PIN && mCurrentSearchItem != null) {
            notifyListenerOsmSearchItemTapped(mCurrentSearchItem, mCurrentSearchItem.getLatitude(), mCurrentSearchItem.getLongitude(), point.getX(), point.getY());
        } else if (id == ANNOTATION_ID_UNSAVED_DROPPED_PIN) {
            notifyListenerDroppedPinTapped(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), point.getX(), point.getY());
        } else if (mRouteTimeAnnotation != null && mRouteTimeAnnotation == annotation) {
            dismissCurrentRoute(true);
        } else {
            boolean shouldMarkAnnotation = true;
            AnnotationType annotationType = getAnnotationType(annotation);

            switch (annotationType) {
                case POI:
                    // An annotation missing from the visible set is added to it and to the map, so
                    // the later highlight has something to update.
                    if ( ! mCurrentVisibleItems.contains(annotation)) {
                        mCurrentVisibleItems.add(twAnnotation);

                        mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    }

                    // A hit in the trip item lookup means this POI belongs to a trip, so the
                    // listener gets the trip item and its trip instead of the plain location ID.
                    PlaceListItem placeListItem = mIdToTripItemsMap.get(annotation.getUniqueID());

                    if (placeListItem != null) {
                        shouldMarkAnnotation = notifyListenerTripItemTapped(placeListItem, getTripFromAnnotation(annotation), annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), point.getX(), point.getY());
                    } else {
                        shouldMarkAnnotation = notifyListenerPoiTapped(id, annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), point.getX(), point.getY());
                    }

                    break;
                case WAY_POINT:
                    MapWayPoint wayPoint = mIdToWayPointMap.get(id);

                    shouldMarkAnnotation = notifyListenerWayPointTapped(wayPoint, annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), point.getX(), point.getY());

                    break;
                case FACILITY:
                    if ( ! mCurrentVisibleItems.contains(annotation)) {
                        mCurrentVisibleItems.add(twAnnotation);

                        mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    }

                    Facility facility = getFacilityFromAnnotation(annotation);

                    shouldMarkAnnotation = notifyListenerFacilityTapped(facility, annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), point.getX(), point.getY());

                    break;
                case CUSTOM_PIN:
                    shouldMarkAnnotation = notifyListenerTripItemTapped(getTripItemFromAnnotation(annotation), getTripFromAnnotation(annotation), annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), point.getX(), point.getY());

                    break;
            }

            if (shouldMarkAnnotation) {
                mMapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ( ! isDestroyed() && mMapView != null) {
                            updateSelectedItem(annotation);
                        }
                    }
                }, ANNOTATION_STATE_CHANGE_DELAY);
            }
        }
    }

    /**
     * Subtracts the facility ID offset and searches mFacilities; a miss is logged and returns
     * null.
     */
    private Facility getFacilityFromAnnotation(SKAnnotation annotation) {
        int id = annotation.getUniqueID() - OFFSET_ID_FACILITY;
        Facility facility;

        for (Facility f : mFacilities) {
            if (id == f.getId()) {
                facility = f;

                return facility;
            }
        }

        TwLog.w(getClass(), "Could not find Facility with ID: " + id);

        facility = null;

        return facility;
    }

    private PlaceListItem getTripItemFromAnnotation(SKAnnotation annotation) {
        return mIdToTripItemsMap.get(annotation.getUniqueID());
    }

    private PlaceList getTripFromAnnotation(SKAnnotation annotation) {
        return mTripsMap.get(annotation.getUniqueID());
    }

    /**
     * Linear search over the ID-to-item lookup using the item's equals; returns null when the item
     * is not shown.
     */
    private Integer getAnnotationIdFromTripItem(PlaceListItem item) {
        Set<Map.Entry<Integer, PlaceListItem>> idToItemEntrySet = mIdToTripItemsMap.entrySet();
        Integer key;

        for (Map.Entry<Integer, PlaceListItem> entry : idToItemEntrySet) {
            if (entry.getValue().equals(item)) {
                key = entry.getKey();

                return key;
            }
        }

        key = null;

        return key;
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI poi) { }

    @Override
    public void onCompassSelected() { }

    @Override
    public void onCurrentPositionSelected() { }

    @Override
    public void onObjectSelected(int objectId) { }

    @Override
    public void onInternationalisationCalled(int result) { }

    @Override
    public void onBoundingBoxImageRendered(int imageId) { }

    @Override
    public void onGLInitializationError(String message) {
        TwLog.e(getClass(), "onGLInitializationError: " + message);
    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) { }

    /**
     * Puts a distance and time label on the new route. It records the route ID and removes any
     * previous label. If the SDK has coordinates for the route, it inflates a label whose view ID
     * and annotation ID are 2000000000 plus the route ID, places it near half the route distance,
     * brings it to front after the delay and tells the listener the route is shown. A route
     * without coordinates is sent to the crash logger and gets no label. After destroy nothing
     * happens.
     */
    @Override
    public void onRouteCalculationCompleted(SKRouteInfo skRouteInfo) {
        TwLog.i(getClass(), "Client-side route calculation completed in " + (System.currentTimeMillis() - routeCalculationStart) + "ms");

        if ( ! isDestroyed()) {
            int previousRouteId = mDisplayedRouteId;

            mDisplayedRouteId = skRouteInfo.getRouteID();

            if (mRouteTimeAnnotation != null) {
                mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
            }

            if (mRouteTimeLabel != null) {
                getMapContainer().removeView(mRouteTimeLabel);
            }

            List<SKCoordinate> routeCoordinates = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(mDisplayedRouteId);

            if (routeCoordinates == null || routeCoordinates.isEmpty()) {
                CrashLogger.getInstance().logException(new IllegalStateException("No route coordinates available for route with ID: " + mDisplayedRouteId + ". Previous route ID: " + previousRouteId));
            } else {
                mRouteTimeLabel = getInflater().inflate(R.layout.route_time_label, getMapContainer(), false);
                mRouteTimeLabel.setId(OFFSET_ID_ROUTE_ANNOTATION + mDisplayedRouteId);
                mRouteTimeAnnotation = new TwAnnotation(OFFSET_ID_ROUTE_ANNOTATION + mDisplayedRouteId);

                mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());

                TextView routeInfo = ((TextView) mRouteTimeLabel.findViewById(R.id.RouteTimeLabel));

                // Distance is given in metres and estimated time in seconds, joined by a vertical
                // bar.
                routeInfo.setText(distanceFormatter.format(skRouteInfo.getDistance(), DistanceUnit.METERS) + " | " + durationFormatter.format(skRouteInfo.getEstimatedTime(), TimeUnit.SECONDS));

                SKCoordinate centerCoordinate = null;
                int size = routeCoordinates.size();
                float[] results = new float[1];

                // With two coordinates, the label sits at the start. Otherwise segment lengths are
                // summed until the running total reaches half the route distance, and the end of
                // that segment nearer to the halfway mark is used. For a 1000 m route with
                // segments of 300 m and 300 m, the total passes 500 at 600. The halfway mark is
                // 200 m past the segment start and 100 m before its end, so the end coordinate is
                // chosen.
                if (size == 2) {
                    centerCoordinate = routeCoordinates.get(0);
                } else {
                    int halfTotalDistance = skRouteInfo.getDistance() / 2;
                    float currentDistance = 0.0f;

                    for (int i = 0; i < size; i++) {
                        if (i + 1 == size) {
                            break;
                        }

                        SKCoordinate currentCoordinate = routeCoordinates.get(i);
                        SKCoordinate nextCoordinate = routeCoordinates.get(i + 1);

                        Location.distanceBetween(currentCoordinate.getLatitude(), currentCoordinate.getLongitude(), nextCoordinate.getLatitude(), nextCoordinate.getLongitude(), results);

                        float previousDistance = currentDistance;

                        currentDistance += results[0];

                        if (currentDistance < halfTotalDistance) {
                            continue;
                        }

                        if (currentDistance == halfTotalDistance || (halfTotalDistance - previousDistance) > (currentDistance - halfTotalDistance)) {
                            centerCoordinate = nextCoordinate;
                        } else {
                            centerCoordinate = currentCoordinate;
                        }

                        break;
                    }
                }

                SKAnnotationView annotationView = new SKAnnotationView();

                annotationView.setView(mRouteTimeLabel);

                mRouteTimeAnnotation.setLocation(centerCoordinate);
                mRouteTimeAnnotation.setAnnotationView(annotationView);

                mMapView.addAnnotation(mRouteTimeAnnotation, SKAnimationSettings.ANIMATION_NONE);

                mMapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMapView != null && ! isDestroyed()) {
                            mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation.getUniqueID());
                        }
                    }
                }, ANNOTATION_STATE_CHANGE_DELAY);

                notifyListenerRouteShown(mDisplayedRouteId);
            }
        }
    }

    /**
     * Only logged and forwarded; the error code is not passed on.
     */
    @Override
    public void onRouteCalculationFailed(final SKRoutingErrorCode skRoutingErrorCode) {
        TwLog.w(getClass(), "Route calculation failed!");

        notifyListenerRouteCalculationFailed();
    }

    @Override
    public void onAllRoutesCompleted() {
        TwLog.w(getClass(), "All routes completed.");
    }

    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer) {
        TwLog.i(getClass(), "Server-side route calculation completed.");
    }

    @Override
    public void onOnlineRouteComputationHanging(int value) {
        TwLog.i(getClass(), "Server-side routing hanging.");
    }

    /**
     * Moves the highlight from the current selection to newSelection, or clears it for null. The
     * comparison is by reference, so passing the selected instance again does nothing. A saved
     * item is redrawn without highlight. An unsaved dropped or address pin is deleted on
     * deselection, so it exists only while selected. An item whose icon cannot be resolved is not
     * redrawn but still becomes the selection. mRefresher is updated after the delay to make the
     * map redraw.
     */
    private void updateSelectedItem(SKAnnotation newSelection) {
        if (mSelectedItem != newSelection) {
            if (mSelectedItem != null) {
                if (getAnnotationType(mSelectedItem).isPersisted()) {
                    MapIcon icon = getIconForAnnotation(mSelectedItem);

                    if (icon != null) {
                        decorateAnnotation(icon, mSelectedItem, false);
                        mMapView.updateAnnotation(mSelectedItem);
                        mMapView.bringToFrontAnnotationWithID(mSelectedItem.getUniqueID());
                    }
                } else {
                    mMapView.deleteAnnotation(mSelectedItem.getUniqueID());
                }
            }

            if (newSelection != null) {
                MapIcon icon = getIconForAnnotation(newSelection);

                if (icon != null) {
                    decorateAnnotation(icon, newSelection, true);
                    mMapView.updateAnnotation(newSelection);
                    mMapView.bringToFrontAnnotationWithID(newSelection.getUniqueID());
                }
            }

            mSelectedItem = (TwAnnotation) newSelection;

            mMapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( ! isDestroyed() && mMapView != null) {
                        mMapView.updateAnnotation(mRefresher);
                    }
                }
            }, ANNOTATION_STATE_CHANGE_DELAY);
        }
    }

    /**
     * Chooses the icon by annotation type. POIs use the recorded icon or DEFAULT. Facilities and
     * trip pins look up their model and return null when it is gone. The dropped pin uses
     * CUSTOM_PIN_0, and the address pin reuses the last search icon.
     */
    private MapIcon getIconForAnnotation(SKAnnotation annotation) {
        MapIcon icon;

        AnnotationType annotationType = getAnnotationType(annotation);

        switch (annotationType) {
            case POI:
                icon = mPoiIdToIconMap.get(annotation.getUniqueID());

                if (icon == null) {
                    icon = MapIcon.DEFAULT;
                }

                break;
            case WAY_POINT:
                icon = MapIcon.WAY_POINT;

                break;
            case FACILITY:
                Facility facility = getFacilityFromAnnotation(annotation);

                if (facility != null) {
                    Language language = LanguageManager.getInstance().getAppLanguage();
                    icon = MapIcon.getForFacilityType(facility.getFacilityType(language));
                } else {
                    icon = null;
                }

                break;
            case CUSTOM_PIN:
                PlaceListItem item = getTripItemFromAnnotation(annotation);

                if (item != null) {
                    icon = getMapIconForCustomPin(item);
                } else {
                    icon = null;
                }

                break;
            case UNSAVED_DROPPED_PIN:
                icon = MapIcon.CUSTOM_PIN_0;

                break;
            case UNSAVED_ADDRESS_PIN:
                icon = mCurrentSearchItemIcon;

                break;
            default:
                icon = null;
        }

        return icon;
    }

    /**
     * Applies the difference between two visible sets to the map, comparing by ID. With markers
     * shown, annotations only in previous are deleted and those only in current are added; with
     * markers hidden, everything in previous is deleted and nothing is added. The selection is
     * never deleted here. After the delay, the route label, or else the selection or first visible
     * item, is brought to front, and mRefresher is updated so the map redraws.
     */
    private void updateVisibleItems(Set<TwAnnotation> currentVisibleItems, Set<TwAnnotation> previousVisibleItems) {
        LinkedHashSet<TwAnnotation> toBeRemoved = new LinkedHashSet<>(previousVisibleItems);
        LinkedHashSet<TwAnnotation> toBeAdded;

        if (mAreMarkersVisible) {
            toBeRemoved.removeAll(currentVisibleItems);
            toBeAdded = new LinkedHashSet<>(currentVisibleItems);
            toBeAdded.removeAll(previousVisibleItems);
        } else {
            toBeAdded = new LinkedHashSet<>();
        }

        for (SKAnnotation annotation : toBeRemoved) {
            if ( ! annotation.equals(mSelectedItem)) {
                mMapView.deleteAnnotation(annotation.getUniqueID());
            }
        }

        for (SKAnnotation annotation : toBeAdded) {
            mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
        }

        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( ! isDestroyed() && mMapView != null) {
                    TwAnnotation item;

                    if (mSelectedItem != null) {
                        item = mSelectedItem;
                    } else if (mCurrentVisibleItems != null && ! mCurrentVisibleItems.isEmpty()) {
                        item = mCurrentVisibleItems.iterator().next();
                    } else {
                        item = null;
                    }

                    if (mRouteTimeAnnotation != null) {
                        mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation.getUniqueID());
                    } else if (item != null && mAreMarkersVisible) {
                        mMapView.bringToFrontAnnotationWithID(item.getUniqueID());
                    }

                    mMapView.updateAnnotation(mRefresher);
                }
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
    }

    /**
     * Carries the box captured in the pan callback to the UI thread.
     */
    private class NotifyScrollEvent implements Runnable {
        private final BoundingBox boundingBox;

        private NotifyScrollEvent(BoundingBox boundingBox) {
            this.boundingBox = boundingBox;
        }

        @Override
        public void run() {
            notifyListenerMapPanned(boundingBox);
        }
    }

    /**
     * Carries zoom and box to the UI thread, and is skipped if the map view was released in the
     * meantime.
     */
    private class NotifyZoomEvent implements Runnable {
        final float zoomLevel;
        final BoundingBox boundingBox;

        public NotifyZoomEvent(float zoomLevel, BoundingBox boundingBox) {
            this.zoomLevel = zoomLevel;
            this.boundingBox = boundingBox;
        }

        @Override
        public void run() {
            if (mMapView != null) {
                notifyListenerZoomLevelChanged(zoomLevel, boundingBox);
            }
        }
    }

    /**
     * SDK annotation whose equality and hash code are its unique ID, so every set and lookup in
     * this provider treats two instances with the same ID as one item. The class is final, so the
     * getClass check only ever matches TwAnnotation.
     */
    private static final class TwAnnotation extends SKAnnotation {
        public TwAnnotation(int id) {
            super(id);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TwAnnotation that = (TwAnnotation) o;

            return getUniqueID() == that.getUniqueID();
        }

        /**
         * @see SKAnnotation#hashCode()
         */
        @Override
        public int hashCode() {
            return getUniqueID();
        }
    }

    /**
     * Kinds of annotation derived from ID bands by getAnnotationType; only the two unsaved pins
     * are deleted instead of redrawn when deselected.
     */
    private enum AnnotationType {
        POI,
        WAY_POINT,
        FACILITY,
        CUSTOM_PIN,
        UNSAVED_DROPPED_PIN,
        UNSAVED_ADDRESS_PIN;

        /**
         * Checks whether or not elements of this type get persisted or not.
         *
         * @return true if the elements do get persisted, false otherwise.
         */
        public boolean isPersisted() {
            boolean persisted = true;

            switch (this) {
                case UNSAVED_DROPPED_PIN:
                case UNSAVED_ADDRESS_PIN:
                    persisted = false;

                    break;
                default:
                    // Everything else is persisted.
            }

            return persisted;
        }
    }

    /**
     * Lets the component download check for cancellation: killIfRequired throws
     * IllegalStateException with getExceptionMessage, which onDownloadOfflineMap treats as a
     * cancelled install.
     */
    private class SkobblerMapComponentDownloadKillSwitch implements StorageHelper.TaskKillSwitch {
        @Override
        public synchronized boolean shouldKill() {
            return isMapInstallCancelled();
        }

        @Override
        public synchronized void killIfRequired() throws IllegalStateException {
            if (isMapInstallCancelled()) {
                throw new IllegalStateException(getExceptionMessage());
            }
        }

        @Override
        public String getExceptionMessage() {
            return "Map component download cancelled!";
        }
    }
}

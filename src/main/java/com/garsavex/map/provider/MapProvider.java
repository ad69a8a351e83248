package com.garsavex.map.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * MapProvider base class forming the link between the actual map implementations and the rest of the app.
 * </br></br>
 * This class makes sure that the necessary steps are being taken by the actual MapProvider
 * implementations. (For now, we only have to make sure that we do not attempt to modify anything
 * about
 * the MapView's lifecycle before it has been created.)
 */
//TODO: This class lacks JavaDocs for the provider-specific operations (e.g. center on user location
// / show route between two points) - please fill! :-)
public abstract class MapProvider {
    public static final String PARAMETER_MAP_VERSION = "map_version";
    public static final String PARAMETER_MAP_PROVIDER_ID = "map_provider_id";
    /**
     * The duration for the map's animation when recentering it on the user's location.
     */
    protected static final int MAP_ANIMATION_DURATION_MILLIS = 1000;
    /**
     * Used to add padding to a bounding box to be zoomed into. For factors, 1.0 is normal,
     * values smaller than that will zoom closer while values larger than that will zoom further out.
     */
    protected static final float BOUNDING_BOX_PADDING_FACTOR = 1.1f;
    /**
     * Holds the application context, never the caller's own, so a long-lived provider does not
     * keep an Activity alive.
     */
    private Context mApplicationContext;
    private DistanceUnit mDistanceUnit;

    //Status flags are marked as volatile since usually, only one thread runs the initialization, while other
    //threads may have to check these flags when interacting with the Provider instance on the UI thread.
    //The volatility ensures that the flag state is always up to date in every thread once it has been modified.
    private volatile boolean mIsInitialized = false;
    /**
     * True only between initialize() and setInitialized() or destroy(). While it is true, a second
     * initialize() only logs and displayMap() throws.
     */
    private volatile boolean mIsInitializing = false;
    private volatile boolean mIsMapViewCreated = false;
    private volatile boolean mIsDestroyed;// == false given that initially, the MapProvider isn't initialized/hasn't been destroyed
    /**
     * Reset to false at the start of each download or removal, so a cancel issued before one of
     * those starts has no effect on it. installOfflineMap does not reset it.
     */
    private volatile boolean mIsMapInstallCancelled = false;

    /**
     * Read inside the runnable that setInitialized posts to the main thread, and cleared by
     * destroy. Volatile so the main thread sees a clear made from another thread.
     */
    private volatile MapProviderInitializationListener mInitializationListener;
    /**
     * Created in initialize and on demand in runOnUiThread. destroy removes its pending callbacks
     * and drops it.
     */
    private Handler mMainThreadHandler;
    private LayoutInflater mInflater;
    /**
     * Remembered so getMapContainer can hand it to implementations and so destroy can remove the
     * views added to it.
     */
    private ViewGroup mMapContainer;
    /**
     * While null, every notifyListener... call logs a warning, and the ones returning boolean
     * report true.
     */
    private MapProvider.MapViewEventListener mMapEventListener;

    /**
     * Only stores context-derived helpers. No map work happens until initialize() calls
     * onInitialize().
     */
    protected MapProvider(Context context) {
        mApplicationContext = context.getApplicationContext();
        // Kilometers until setDistanceUnit is called. Implementations are not told of this default
        // through onSetDistanceUnit.
        mDistanceUnit = DistanceUnit.KILOMETERS;
        mInflater = LayoutInflater.from(mApplicationContext);
    }

    /**
     * Prevents a clone from being created for singleton instances.
     *
     * @return Always throws a {@code CloneNotSupportedException}.
     * @throws CloneNotSupportedException When somehow a Clone has been requested
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone already throws CloneNotSupportedException here unless a subclass implements
        // Cloneable. The explicit throw covers that case too, so no copy is ever returned.
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Initializes this MapProvider instance.
     *
     * @param listener A listener that will be notified when initialization has finished.
     * @throws NullPointerException     When the supplied {@code listener} is {@code null}.
     */
    public final void initialize(MapProviderInitializationListener listener) {
        // An initialized provider must be destroyed before it can be initialized again. A call
        // made during initialization only logs: the first listener stays registered and the new
        // one is never notified. The null check on the listener runs only in the last branch, so a
        // null listener passed in the first two cases does not throw NullPointerException.
        if (mIsInitialized)
            throw new ProviderAlreadyInitializedException();
        else if (mIsInitializing)
            TwLog.v(getClass(), new ProviderInitializationInProgressException().getMessage());
        else {
            if (listener == null) {
                throw new NullPointerException(
                        "The MapProviderInitializationListener you pass here must not be null!");
            }
            // Created before onInitialize because an implementation may call setInitialized from
            // inside it, and that posts the listener callback through this handler.
            mMainThreadHandler = new Handler(Looper.getMainLooper());
            // Must be set before onInitialize. setInitialized notifies the listener only while
            // this flag is true, so a synchronous setInitialized inside onInitialize would
            // otherwise notify no one.
            setInitializing(true);
            // Clears the destroyed mark so that a provider destroyed earlier can be initialized
            // again.
            setDestroyed(false);
            setInitializationListener(listener);
            // Implementations signal completion by calling setInitialized, possibly later and from
            // another thread.
            onInitialize();
        }
    }

    /**
     * Displays the map supported by this MapProvider in the {@code mapContainer}.
     *
     * @param mapContainer The container which will hold the map
     * @param guideId      The ID of the guide whose map is to be displayed
     * @throws NullPointerException If {@code mapContainer} is {@code null}
     */
    public final void displayMap(ViewGroup mapContainer, int guideId) {
        // setInitialized sets the initialized flag before it clears the initializing flag, so both
        // can briefly be true. The second check rejects calls made in that window.
        if (!mIsInitialized)
            throw new ProviderNotInitializedException();
        else if (mIsInitializing)
            throw new ProviderInitializationInProgressException();
        if (mapContainer == null) {
            throw new NullPointerException(
                    "The map container you pass here must not be null!");
        }
        // Stored before onDisplayMap so getMapContainer already returns it there, and so destroy
        // can empty it later.
        mMapContainer = mapContainer;
        onDisplayMap(mapContainer, guideId);
    }

    /**
     * Called by implementations when their setup is done. The listener is notified only if an
     * initialize() call is still in progress. Calling this without initialize() just marks the
     * provider initialized.
     */
    protected void setInitialized() {
        // Set before clearing mIsInitializing; the second check in displayMap depends on this
        // order.
        setInitialized(true);

        if (mIsInitializing) {
            setInitializing(false);

            if (mInitializationListener != null)
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again on the main thread because destroy may clear the listener
                        // between posting and running. Clearing it afterwards means the callback
                        // fires at most once per initialize().
                        if (mInitializationListener != null) {
                            mInitializationListener.onMapProviderInitialized();
                            setInitializationListener(null);
                        }
                    }
                });
        }
    }

    /**
     * Implementations call this once their map view exists. Only setting it to true notifies the
     * event listener. That notification is posted, so it arrives after this method returns.
     */
    protected synchronized void setMapViewCreated(boolean mapViewCreated) {
        mIsMapViewCreated = mapViewCreated;
        if (mapViewCreated && mMapEventListener != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MapProvider.MapViewEventListener listener = mMapEventListener;
                    if (listener != null)
                        listener.onMapViewCreated();
                }
            });
        }
    }

    /**
     * Writers synchronize on this instance, while readers use the volatile fields without locking.
     */
    private synchronized void setInitialized(boolean initialized) {
        mIsInitialized = initialized;
    }

    private synchronized void setInitializing(boolean initializing) {
        mIsInitializing = initializing;
    }

    private synchronized void setDestroyed(boolean destroyed) {
        mIsDestroyed = destroyed;
    }

    private synchronized void setInitializationListener(
            MapProviderInitializationListener initializationListener) {
        mInitializationListener = initializationListener;
    }

    /**
     * Returns whether this MapProvider has been initialized.
     *
     * @return Whether this MapProvider has been initialized.
     */
    public final boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Returns whether the initialization of this MapProvider is currently in progress.
     *
     * @return Whether the initialization of this MapProvider is currently in progress, meaning
     * that {@code isInitialized} is {@code false} but that it will become true at some stage.
     */
    public final boolean isInitializing() {
        return mIsInitializing;
    }

    /**
     * Returns whether the MapView supported by this MapProvider has already been created.
     *
     * @return Whether the MapView supported by this MapProvider has already been created. There
     * is usually a slight delay between creating and initializing a MapView.
     */
    public final boolean isMapViewCreated() {
        return mIsMapViewCreated;
    }

    /**
     * Returns whether this MapProvider has been destroyed.
     *
     * @return Whether this MapProvider has been destroyed and can thus not be used anymore.
     */
    public final boolean isDestroyed() {
        return mIsDestroyed;
    }

    /**
     * Synchronously cancels the offline map install operation that has supposedly been started
     * using the {@link #downloadOfflineMap(com.garsavex.models.Guide, android.os.Handler)}
     * method.
     * </br></br>
     * MapProvider implementations that do support cancelling the initialization process should call
     * {@link #isMapInstallCancelled()} periodically and do everything required to abort the
     * offline map installation (e. g. stop the install thread).
     */
    public void cancelMapInstall() {
        // Only sets a flag; an implementation stops its work only if it polls
        // isMapInstallCancelled. The next downloadOfflineMap or removeOfflineMap resets the flag.
        mIsMapInstallCancelled = true;
    }

    /**
     * Returns whether the offline map install operation has been cancelled by the user.
     *
     * @return Whether {@link #cancelMapInstall} has been invoked.
     */
    protected boolean isMapInstallCancelled() {
        return mIsMapInstallCancelled;
    }

    /**
     * Destroys this MapProvider instance and marks it as dead.
     */
    public final void destroy() {
        // A second destroy only logs. Because destroy clears the initialized flag, initialize()
        // may be called again afterwards.
        if (mIsDestroyed) {
            TwLog.w(getClass(), "Provider already destroyed!");
        } else {
            // Flags are cleared first, so isInitialized() already reads false while onDestroy
            // runs.
            setInitialized(false);
            setInitializing(false);
            setInitializationListener(null);
            // Cleared before onDestroy, so events raised during teardown are only logged and not
            // delivered.
            mMapEventListener = null;

            if (mMainThreadHandler != null) {
                // Drops posted callbacks that have not run yet, such as the initialization and
                // map-view-created notifications, so none of them run after destroy. A later
                // runOnUiThread creates a fresh handler.
                mMainThreadHandler.removeCallbacksAndMessages(null);
                mMainThreadHandler = null;
            }
            // Runs before the container is emptied, so the implementation can still reach its
            // views through getMapContainer.
            onDestroy();

            if (mMapContainer != null) {
                mMapContainer.removeAllViews();
                mMapContainer = null;
            }
            // Set last, so isDestroyed() turns true only once teardown is complete.
            // MapProviderFactory checks it to discard the instance.
            setDestroyed(true);
        }
    }

    /**
     * Pauses the map if supported by the implementation, do nothing if pausing isn't supported.
     */
    public final void pause() {
        // No state check: this is forwarded whether or not the provider is initialized or
        // destroyed.
        onPause();
    }

    /**
     * Resumes the map if supported by the implementation, do nothing if pausing isn't supported.
     */
    public final void resume() {
        onResume();
    }

    /**
     * Downloads the offline map for this MapProvider if supported. The {@code messageHandler} is
     * used by the implementation to broadcast progress information.
     *
     * @param guide          The guide whose map is to be downloaded.
     * @param messageHandler The Handler used to broadcast download progress messages.
     * @return Whether the download could be started.
     */
    public boolean downloadOfflineMap(Guide guide, Handler messageHandler) {
        // Reset before the implementation starts, so a cancel left over from an earlier operation
        // does not abort this one.
        mIsMapInstallCancelled = false;
        return onDownloadOfflineMap(guide, messageHandler);
    }

    /**
     * Sets up the offline maps required by the {@link Guide} via this MapProvider's SDK if
     * supported by the implementation.
     *
     * @param guide The guide whose map is to be installed.
     * @return Whether the map could be installed.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean installOfflineMap(Guide guide) {
        // Unlike download and removal, this leaves the cancel flag unchanged.
        return onInstallOfflineMap(guide);
    }

    public boolean removeOfflineMap(Guide guide, Handler messageHandler) {
        // Same reset as in downloadOfflineMap; implementations may poll isMapInstallCancelled
        // during removal as well.
        mIsMapInstallCancelled = false;
        return onRemoveOfflineMap(guide, messageHandler);
    }

    /**
     * Sets the map view event listener which will be notified of tap events on the map view.
     *
     * @param listener The map view event listener to notify. </br></br>
     *                 Note: This map view event listener will only be notified if map event
     *                 reporting has been enabled!
     */
    public final void setMapViewEventListener(MapProvider.MapViewEventListener listener) {
        // Replaces any previous listener. Null is accepted; events are then only logged.
        mMapEventListener = listener;
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    protected Resources getResources() {
        return getApplicationContext().getResources();
    }

    protected String getString(int id) {
        return getResources().getString(id);
    }

    protected NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    protected static File getFilesDirectory() {
        // The preferred path comes from user preferences, and the directory is not created here.
        File dir = new File(UserSharedPreferences.get().getUserPreferredStoragePath());

        // Falls back to internal storage when the preferred directory is missing or lacks read or
        // write access, so callers always get the internal directory rather than an unusable one.
        if (!dir.exists() || !dir.canWrite() || !dir.canRead())
            dir = getInternalFilesDirectory();
        return dir;
    }

    protected static File getInternalFilesDirectory() {
        return StorageManager.getInstance().getInternalFilesDir();
    }

    protected ViewGroup getMapContainer() {
        return mMapContainer;
    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs later and never
     * inline. It also works before initialize and after destroy because the handler is created on
     * demand.
     */
    protected void runOnUiThread(Runnable runnable) {
        if (mMainThreadHandler == null)
            mMainThreadHandler = new Handler(Looper.getMainLooper());
        mMainThreadHandler.post(runnable);
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Logs a new UnsupportedOperationException so the warning carries the caller's stack trace;
     * nothing is thrown.
     */
    protected void logUnsupportedMapOperation() {
        TwLog.w(getClass(),
            "The map operation you requested is not supported by this MapProvider!",
            new UnsupportedOperationException());
    }

    /**
     * Boolean tap notifications return the listener's answer, where true means the event should
     * propagate further. With no listener they return true, so the event keeps propagating.
     */
    protected boolean notifyListenerPoiTapped(int poiId, double latitude, double longitude,
            float x, float y) {
        return !isMapEventListenerAvailable() || mMapEventListener
                .onPoiTapped(poiId, latitude, longitude, x, y);
    }

    protected boolean notifyListenerFacilityTapped(Facility facility, double latitude,
            double longitude,
            float x, float y) {
        return !isMapEventListenerAvailable() || mMapEventListener.onFacilityTapped(facility, latitude,
            longitude,
            x, y);
    }

    protected boolean notifyListenerTripItemTapped(PlaceListItem placeListItem, PlaceList trip,
            double latitude, double longitude, float x, float y) {
        return !isMapEventListenerAvailable() || mMapEventListener.onTripItemTapped(placeListItem,
            trip, latitude, longitude,
            x,
            y);
    }

    protected boolean notifyListenerOsmSearchItemTapped(PlaceSearchResult placeSearchResult,
            double latitude, double longitude, float x, float y) {
        return !isMapEventListenerAvailable() || mMapEventListener
                .onPlaceSearchResultTapped(placeSearchResult, latitude, longitude, x, y);
    }

    protected boolean notifyListenerDroppedPinTapped(double latitude, double longitude, float x,
            float y) {
        return !isMapEventListenerAvailable() || mMapEventListener
                .onDroppedPinTapped(latitude, longitude, x, y);
    }

    /**
     * Void notifications are dropped with a logged warning when no listener is set.
     */
    protected void notifyListenerRouteShown(int targetLocationId) {
        if (isMapEventListenerAvailable())
            mMapEventListener.onRouteShown(targetLocationId);
    }

    protected void notifyListenerRouteDismissed(int targetLocationId, boolean zoomToOrigin) {
        if (isMapEventListenerAvailable())
            mMapEventListener.onRouteDismissed(targetLocationId, zoomToOrigin);
    }

    protected void notifyListenerRouteCalculationFailed() {
        if (isMapEventListenerAvailable())
            mMapEventListener.onRouteCalculationFailed();
    }

    protected boolean notifyListenerWayPointTapped(MapWayPoint wayPoint, double latitude,
            double longitude,
            float x, float y) {
        return !isMapEventListenerAvailable() || mMapEventListener
                .onWayPointTapped(wayPoint, latitude, longitude, x, y);
    }

    protected boolean notifyListenerMapTapped(double latitude, double longitude, float x, float y) {
        return !isMapEventListenerAvailable() || mMapEventListener
                .onMapTapped(latitude, longitude, x, y);
    }

    protected void notifyListenerMapLongPressed(double latitude, double longitude, float x, float y) {
        if (isMapEventListenerAvailable())
            mMapEventListener.onMapLongPressed(latitude, longitude, x, y);
    }

    protected void notifyListenerZoomLevelChanged(float zoomLevel, BoundingBox boundingBox) {
        if (isMapEventListenerAvailable())
            mMapEventListener.onZoomLevelChanged(zoomLevel, boundingBox);
    }

    protected void notifyListenerMapRegionChanged(float zoomLevel, double latitude,
            double longitude) {
        if (isMapEventListenerAvailable())
            mMapEventListener.onMapRegionChanged(zoomLevel, latitude, longitude);
    }

    protected void notifyListenerMapPanned(BoundingBox visibleBox) {
        if (isMapEventListenerAvailable())
            mMapEventListener.onMapPanned(visibleBox);
    }

    /**
     * Logs a warning on every call made without a listener, so an unset listener shows up once per
     * event.
     */
    private boolean isMapEventListenerAvailable() {
        boolean available = true;

        if (mMapEventListener == null) {
            TwLog.w(getClass(),
                "MapTouchListener is null and could not be notified of map touch event!");
            available = false;
        }
        return available;
    }

    /**
     * Deletes all data stored by this MapProvider. Must be called before {@link #initialize}.
     *
     * @throws IllegalStateException If this MapProvider is initialized or being initialized.
     */
    public final void deleteAllMapData() {
        // Also allowed after destroy, since destroy clears both flags.
        if (mIsInitialized || mIsInitializing) {
            throw new IllegalStateException("Must call this before calling initialize!");
        }
        onDeleteAllMapData();
    }

    /**
     * Sets the distance unit used by this MapProvider and notifies the implementation.
     *
     * @param unit The new distance unit.
     */
    public final void setDistanceUnit(DistanceUnit unit) {
        // Stored before the callback, so getDistanceUnit already returns the new unit inside
        // onSetDistanceUnit. A null unit is not rejected here.
        mDistanceUnit = unit;
        onSetDistanceUnit(unit);
    }

    public final DistanceUnit getDistanceUnit() {
        return mDistanceUnit;
    }

    /**
     * Returns the map's current zoom level.
     *
     * @return The map's current zoom level.
     */
    public abstract float getCurrentZoomLevel();

    /**
     * Returns the provider's absolute minimum zoom level.
     *
     * @return The provider's absolute minimum zoom level, i. e. zooming out the map further will
     * have no effect.
     */
    public abstract float getAbsoluteMinimumZoomLevel();

    /**
     * Returns the provider's current maximum zoom level.
     *
     * @return The provider's current maximum zoom level (which may differ from the
     * {@link #getAbsoluteMaxZoomLevel} absolute maximum zoom level).
     */
    public abstract float getCurrentMaxZoomLevel();

    /**
     * Sets the provider's current maximum zoom level.
     *
     * @param newZoomLevel The provider's new current maximum zoom level.
     */
    public abstract void setCurrentMaxZoomLevel(float newZoomLevel);

    /**
     * Returns the provider's absolute maximum zoom level.
     *
     * @return The provider's absolute maximum zoom level, i. e. zooming in the map further will
     * have no effect.
     */
    public abstract float getAbsoluteMaxZoomLevel();

    /**
     * Zooms the map to the zoomLevel supplied
     *
     * @param zoomLevel The new zoom level of the map
     * @param duration  The duration of the zoom animation
     */
    public abstract void setZoomLevel(float zoomLevel, int duration);

    public abstract void setZoomLevel(float zoomLevel, boolean maintainCentre);

    /**
     * Shows or hides the map markers indicating various items such as the user's location, POI's,
     * trip items or dropped pins.
     *
     * @param show Whether to show the markers.
     */
    public abstract void showMarkers(boolean show);

    /**
     * Returns whether the markers are currently visible.
     *
     * @return Whether the markers are currently visible.
     */
    public abstract boolean areMarkersVisible();

    /**
     * Returns the bounding box of the map's currently visible region.
     *
     * @return The bounding box of the map's currently visible region.
     */
    public abstract BoundingBox getCurrentBoundingBox();

    /**
     * Returns the current center of the map as a {@link Location} object.
     *
     * @return The center of the map as a location.
     */
    public abstract Location getMapCenterLocation();

    public abstract Point getMapCenterScreenPoint();

    public abstract boolean isAnimating();

    /**
     * Recenters the map on the given coordinates.
     *
     * @param latitude           Center latitude
     * @param longitude          Center longitude
     * @param animateMapMovement Whether to animate the map movement
     */
    public abstract void centerOnLocation(double latitude, double longitude,
            boolean animateMapMovement);

    /**
     * Recenters the map on the given location.
     *
     * @param centerLocation The new location to which the map should be centered
     * @param animate        Whether to animate the map transition
     */
    public abstract void centerOnLocation(Location centerLocation, boolean animate);

    /**
     * Recenters the map such that it shows all locations supplied. Use the padding parameters to
     * specify how much additional space is to be added to the map.
     *
     * @param horizontalPadding Padding to apply to the left/right side of the map.
     * @param verticalPadding   Padding to apply to the top/bottom side of the map.
     * @param locations         The locations which are to be recentered.
     */
    public abstract void zoomToFit(int horizontalPadding, int verticalPadding,
            Location... locations);

    /**
     * Recenters the map such that it shows all locations supplied.
     *
     * @param locations The locations which are to be shown on the map.
     * @see #zoomToFit(int, int, android.location.Location...)
     */
    public abstract void zoomToFit(Location... locations);

    public abstract void zoomToSpan(double topLeftLatitude, double topLeftLongitude,
            double bottomRightLatitude, double bottomRightLongitude);

    public abstract void zoomToSpan(Location topLeft, Location bottomRight);

    public abstract void zoomToSpan(BoundingBox boundingBox);

    /**
     * Rotates the map. Note that not all providers might be able to perform the rotation to
     * the
     * given {@code newHeading} exactly.
     *
     * @param newHeading             The new map heading in degrees. Should be a value between
     *                               0.0 (inclusive) and 360.0 (exclusive).
     * @param forceExecuteImmediatly Whether to execute the rotation immediatly instead of only
     *                               when applying when the mapview when it becomes visible.
     */
    public abstract void rotateMapByAngle(float newHeading, boolean forceExecuteImmediatly);

    /**
     * Rotates the map to point north.
     *
     * @param forceExecuteImmediatly Whether to execute the rotation immediatly instead of only
     *                               when applying when the mapview when it becomes visible.
     */
    public abstract void rotateMapToNorth(boolean forceExecuteImmediatly);

    /**
     * Allows/disallows this provider to download data from remote locations.
     *
     * @param allowOnlineRequests Whether to allow the provider to download remote data as needed.
     */
    public abstract void allowNetworkRequests(boolean allowOnlineRequests);

    /**
     * Enables the map scale indicator overlay as supported by the provider implementation.
     *
     * @param enableScaleIndicator Whether to enable the map scale indicator overlay.
     */
    @SuppressWarnings("EmptyMethod")
    public abstract void enableMapScaleIndicator(boolean enableScaleIndicator);

    /**
     * Returns whether this provider supports an overlay indicating the map's current scale.
     *
     * @return Whether this provider supports a scale indicator. If not, calls to
     * {@link #enableMapScaleIndicator(boolean)} won't have any effect.
     */
    public abstract boolean supportsMapScaleIndicator();

    /**
     * Returns whether {@link #enableManualMapRotation(boolean)} can be used by this provider.
     *
     * @return Whether {@link #enableManualMapRotation(boolean)} has any effect with this
     * provider.
     */
    public abstract boolean supportsMapRotation();

    /**
     * Enables/disables whether the map should be rotated manually by the user.
     *
     * @param enableManualMapRotation Whether to enable/disable the rotation of the map by
     *                                two-finger touches.
     */
    public abstract void enableManualMapRotation(boolean enableManualMapRotation);

    /**
     * Enables/disables the user being followed whenever their location changes.
     *
     * @param enableUserTracking Whether the loaction marker should be animated and the map be
     *                           kept centred on the user's position.
     */
    public abstract void enableFollowUser(boolean enableUserTracking);

    /**
     * Returns whether this provider supports switching user tracking on or off.
     *
     * @return Whether {@link #enableFollowUser(boolean)} has any effect with this provider.
     */
    public abstract boolean supportsFollowUser();

    /**
     * Notifies this MapProvider of a change of position via a {@link Location} object.
     *
     * @param newLocation The location object describing the user's new position.
     */
    public abstract void notifyLocationChanged(Location newLocation);

    /**
     * Notifies this MapProvider of a change of heading.
     *
     * @param newHeadingDegs The user's new heading in degrees.
     */
    public abstract void notifyHeadingChanged(double newHeadingDegs);

    //TODO: Add JavaDoc
    public abstract Point getScreenPointForLocation(Location location);

    public abstract Point getScreenPointForLocation(double latitude, double longitude);

    public abstract void dropPin(double latitude, double longitude);

    /**
     * Display the poi supplied in the {@code poIs} parameter on the map
     *
     * @param poIs Pois to display
     */
    public abstract void setPois(List<GuideLocation> poIs, boolean replacePreviousResults);

    public abstract void setTracks(List<MapTrack> tracks);

    public abstract void setFacilities(List<Facility> facilities);

    public abstract void addPoi(GuideLocation poi);

    public abstract boolean setSelectedPoi(int targetLocationId);

    public abstract boolean setSelectedFacility(Facility facility);

    public abstract boolean setSelectedTripItem(PlaceListItem targetItem);

    public abstract void setTrips(Map<PlaceList, List<PlaceListItem>> tripsForDayMap);

    public abstract void setReachRange(double range);

    public abstract void setReachRange(double range, Location center);

    /**
     * Clears the highlighting of the currently selected item.
     */
    public abstract void clearHighlightedItem();

    public abstract void updateVisiblePois();

    public abstract void setWayPoints(List<MapWayPoint> mapWayPointList);

    /**
     * Shows the route between the given locations using the given transport type.
     */
    public abstract void showRoute(Location from, Location to, TransportType type);

    /**
     * Shows the route along the given nodes using the given transport type.
     */
    public abstract void showRoute(List<Location> nodes, TransportType type,
            boolean optimizeNode);

    /**
     * Zooms the map out so that the given location is visible.
     */
    public abstract void zoomOutToFitLocation(Location origin, boolean includeOrigin);

    /**
     * Clears the route and dismisses state about the current route (e.g. calculately path
     * descriptions)
     */
    public abstract void dismissCurrentRoute(boolean keepRouteDescription);

    //TODO: Add JavaDoc
    public abstract void removeAllMapOverlays();

    //TODO: Add JavaDoc
    public abstract void zoomToFitCurrentItems();

    //TODO: Add JavaDoc
    public abstract File getPreferredStorageDirectory();

    //TODO: Add JavaDoc
    public abstract boolean isPaused();

    //TODO: Add JavaDoc
    public abstract boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold();

    //TODO: Add JavaDoc
    public abstract float getMinimumZoomLevelForMarkerVisibility();

    /**
     * Must eventually call setInitialized. Otherwise the listener is never notified and
     * isInitializing stays true until destroy.
     */
    protected abstract void onInitialize();

    /**
     * Only called once initialization has finished and with a non-null container.
     */
    protected abstract void onDisplayMap(ViewGroup mapContainer, int guideId);

    /**
     * Called from destroy after the listeners and pending callbacks have been cleared, but before
     * the container's views are removed.
     */
    protected abstract void onDestroy();

    protected abstract void onPause();

    protected abstract void onResume();

    /**
     * Called by {@link #downloadOfflineMap(com.garsavex.models.Guide, android.os.Handler)} to
     * allow
     * the implementation to actually start the operation.
     *
     * @see #downloadOfflineMap(com.garsavex.models.Guide,
     * android.os.Handler)
     */
    protected abstract boolean onDownloadOfflineMap(Guide guide, Handler ownerHandler);

    /**
     * Called by {@link #installOfflineMap(com.garsavex.models.Guide)} to allow the provider
     * implementation to install the required maps (if supported).
     *
     * @return Whether the map could be installed.
     * @see {@link #installOfflineMap(com.garsavex.models.Guide)}
     */
    protected abstract boolean onInstallOfflineMap(Guide guide);

    protected abstract boolean onRemoveOfflineMap(Guide guide, Handler ownerHandler);

    /**
     * Only called while the provider is neither initialized nor initializing.
     */
    protected abstract void onDeleteAllMapData();

    /**
     * MapProviderFactory compares this with the selected name. A mismatch makes the factory
     * destroy this provider.
     */
    protected abstract MapProviderFactory.MapProviderName getProviderName();

    /**
     * Called by {@link #setDistanceUnit(DistanceUnit)} to allow the MapProvider
     * implementation to
     * perform its necessary routines when the app's desired distance unit has been updated.
     */
    protected abstract void onSetDistanceUnit(DistanceUnit unit);

    //TODO: Add JavaDoc
    public abstract void showPlaceSearchResult(PlaceSearchResult placeSearchResult, MapIcon icon);

    /**
     * Moves all files associated with this MapProvider (like cache and log files) to the
     * specified directory.
     *
     * @param newLocation The new location where those files should be moved to.
     * @return Whether the operation successfully completed, meaning that no files exist at the
     * old location anymore.
     */
    public abstract boolean moveMapFiles(File newLocation);

    /**
     * Returns the total size in bytes of all moveable files associated with this MapProvider
     * like cache or log files.
     *
     * @return The total size in bytes of all moveable files associated with this MapProvider
     */
    public abstract long getMoveableFilesSizeBytes();

    /**
     * Denotes which types of transport can be used to reach a location.
     */
    public enum TransportType {
        CAR_SHORTEST, CAR_FASTEST, CAR_EFFICIENT,
        PEDESTRIAN,
        BICYCLE_FASTEST, BICYCLE_SHORTEST, BICYCLE_QUIETEST
    }

    /**
     * Defines the interface for listeners that will notify components of the application of the
     * MapProvider having been initialized.
     */
    public interface MapProviderInitializationListener {

        /**
         * Runs on the main thread, at most once per initialize() call.
         */
        void onMapProviderInitialized();
    }

    /**
     * Defines the interface for listeners that will notify components of the application of tap,
     * dragging and zooming events on the map view.
     */
    public interface MapViewEventListener {

        /**
         * Called when a POI marker has been tapped by the user.
         *  @param locationId The ID of the location that has been tapped.
         * @param latitude   The tapped location's latitude.
         * @param longitude  The tapped location's longitude.
         * @param x          The x coordinate of the tap event.
         * @param y          The y coordinate of the tap event.
         * @return If subsequent listeners should be notified of the POI marker being tapped.
         * E.g. false if you have handled this event and it should not be propagated any further.
         */
        boolean onPoiTapped(int locationId, double latitude, double longitude, float x, float y);

        /**
         * Called when a facility marker has been tapped by the user.
         *
         * @param facility  The facility that has been tapped.
         * @param latitude  The tapped location's latitude.
         * @param longitude The tapped location's longitude.
         * @param x         The x coordinate of the tap event.
         * @param y         The y coordinate of the tap event.
         * @return If subsequent listeners should be notified of the POI marker being tapped.
         * E.g. false if you have handled this event and it should not be propagated any further.
         */
        boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x,
                float y);

        /**
         * Called when a POI marker representing a {@code PlaceListItem} object has been tapped by
         * the user.
         *
         * @param placeListItem The PlaceListItem associated with the location that has been
         *                      tapped.
         * @param latitude      The tapped location's latitude.
         * @param longitude     The tapped location's longitude.
         * @param x             The x coordinate of the tap event.
         * @param y             The y coordinate of the tap event.
         * @return If subsequent listeners should be notified of the POI marker being tapped.
         * E.g. false if you have handled this event and it should not be propagated any further.
         */
        boolean onTripItemTapped(PlaceListItem placeListItem, PlaceList trip, double latitude,
                double longitude,
                float x, float y);

        /**
         * Called when a reverse geocoded address that is being shown on the map itself has been
         * tapped by the user.
         *
         * @param placeSearchResult The {@code PlaceSearchResult} object describing the tapped
         *                          result.
         * @param latitude          The tapped location's latitude.
         * @param longitude         The tapped location's longitude.
         * @param x                 The x coordinate of the tap event.
         * @param y                 The y coordinate of the tap event.
         * @return If subsequent listeners should be notified of the POI marker being tapped.
         * E.g. false if you have handled this event and it should not be propagated any further.
         */
        boolean onPlaceSearchResultTapped(PlaceSearchResult placeSearchResult, double latitude,
                double longitude,
                float x, float y);

        /**
         * Called when the orange marker-like pin denoting the most recently tapped location on
         * the
         * map has been tapped.
         *
         * @param latitude  The marker's latitude.
         * @param longitude The marker's longitude.
         * @param x         The x coordinate of the tap event.
         * @param y         The y coordinate of the tap event.
         * @return If subsequent listeners should be notified of the POI marker being tapped.
         * E.g. false if you have handled this event and it should not be propagated any further.
         */
        boolean onDroppedPinTapped(double latitude, double longitude, float x, float y);

        /**
         * Called when a route has finished being calculated and is thus going to be displayed
         * on the screen.
         *
         * @param rouitngTargetId The ID of the location to which the route has been calculated.
         */
        void onRouteShown(int rouitngTargetId);

        /**
         * Called when a route is about to be dismissed
         *
         * @param routingTargetId The ID of the location to which the route points.
         */
        @SuppressWarnings("SameParameterValue")
        void onRouteDismissed(int routingTargetId, boolean zoomBackToUserPosition);

        /**
         * Called when attempting to calculate a route has failed.
         */
        void onRouteCalculationFailed();

        /**
         * Called when a way point has been tapped.
         *
         * @param wayPoint  The way point that has been tapped
         * @param latitude  The WP's latitude.
         * @param longitude The WP's longitude.
         * @param x         The x coordinate of the tap event.
         * @param y         The y coordinate of the tap event.
         * @return If subsequent listeners should be notified of the POI marker being tapped.
         * E.g. false if you have handled this event and it should not be propagated any further.
         */
        boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x,
                float y);

        /**
         * Called when the user taps the map view without tapping on a marker / icon.
         *
         * @param latitude  The location's latitude.
         * @param longitude The location's longitude.
         * @param x         The x coordinate of the tap event.
         * @param y         The y coordinate of the tap event.
         * @return If subsequent listeners should be notified of the POI marker being tapped.
         * E.g. false if you have handled this event and it should not be propagated any further.
         */
        boolean onMapTapped(double latitude, double longitude, float x, float y);

        /**
         * Called when the user long-presses a location within the map view.
         *
         * @param latitude  The location's latitude.
         * @param longitude The location's longitude.
         * @param x         The x coordinate of the touch event.
         * @param y         The y coordinate of the touch event.
         */
        void onMapLongPressed(double latitude, double longitude, float x, float y);

        /**
         * Called when the zoom level of the map view has been changed.
         *
         * @param newZoomLevel       The map view's new zoom level.
         * @param newBoundingBox     The bounding box rendered by the new zoom level.
         */
        void onZoomLevelChanged(float newZoomLevel, BoundingBox newBoundingBox);

        /**
         * Called when the map view's zoom level and/or center has been changed (either due to
         * zooming, panning or rotating).
         *
         * @param newZoomLevel The map view's new zoom level.
         * @param centerLatitude The map view's new center's latitude
         * @param centerLongitude    The map view's new center's longitude.
         */
        void onMapRegionChanged(float newZoomLevel, double centerLatitude, double centerLongitude);

        /**
         * Called when the map view has been panned away from its previous location.
         *
         * @param newBoundingBox The bounding box of the map view.
         */
        void onMapPanned(BoundingBox newBoundingBox);

        /**
         * Called when the map view has been created (when
         * {@link MapProvider#isMapViewCreated} returns {@code true}).
         */
        void onMapViewCreated();
    }

    /**
     * Thrown by initialize on an already initialized provider. Messages come from getMessage
     * overrides rather than constructor arguments.
     */
    private static final class ProviderAlreadyInitializedException extends IllegalStateException {

        private static final long serialVersionUID = 7760757602954330494L;

        @Override
        public String getMessage() {
            return "This MapProvider has already been initialized! Call destroy before attempting to initialize again.";
        }
    }

    /**
     * Only displayMap throws this; initialize logs its message instead.
     */
    private static final class ProviderInitializationInProgressException
            extends IllegalStateException {

        private static final long serialVersionUID = 8653257688551370977L;

        @Override
        public String getMessage() {
            return "The initialization of this MapProvider is already in progress!";
        }
    }

    private static final class ProviderNotInitializedException extends IllegalStateException {

        private static final long serialVersionUID = -3401692647772582528L;

        @Override
        public String getMessage() {
            return "This MapProvider has not yet been initialized!\n"
                    + "Call initialize and only attempt to display the map in onMapProviderInitialized.";
        }
    }



}

package com.garsavex.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager for the device location.
 */
public class LocationManager implements GpsStatus.Listener, //Android API stuff
        LocationManagerInterface, //garsavex location manager interface
        GoogleApiClient.ConnectionCallbacks, //Google Play services interface for location request
        GoogleApiClient.OnConnectionFailedListener { //Google Play services interface for location request
    /**
     * Used as the update interval, as the freshness window when comparing fixes, and doubled (10
     * s) as the staleness limit for polling.
     */
    private static final long LOCATION_UPDATE_TIME = 5000; //update location every 5 seconds
    private static final float LOCATION_UPDATE_DISTANCE = 10f; //update location when the user has moved at least 10m
    /**
     * Threshold for user's distance to the guides center when we assume he's in the guide.
     */
    public static final int DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS = 40000; // 40km
    public static final Location GARSAVEX_OFFICE_LOCATION = newLocation(48.186825, 16.355263);
    /**
     * Copy-on-write so a listener may call removeListener from inside onLocationChanged while the
     * list is being iterated.
     */
    private final List<BestAvailableLocationListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by provider name; at most one LocationUpdateListener is registered per provider.
     */
    private Map<String, LocationUpdateListener> mProviderRegistrations = new HashMap<>();

    private android.location.LocationManager mLocationManager;
    private Context mApplicationContext;
    private Location mCurrentLocation;
    private Location mMockLocation;
    private volatile boolean mIsListeningForLocation;
    private boolean mGoogleApiAvailable = true;
    private GoogleApiClient mGoogleApiClient;
    private LocationListener mGoogleLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationManager.this.onLocationChanged(location);
        }
    };

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Publishes the fused last fix right away, but starts periodic updates only when someone
        // is listening.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }

        if (!mListeners.isEmpty()) {
            requestGoogleLocationUpdates();
        }
    }

    private void requestGoogleLocationUpdates() {
        if (hasLocationPermission() && mGoogleApiClient != null && mGoogleApiClient.isConnected() && mGoogleLocationListener != null) {
            TwLog.i(getClass(), "Starting location updates from GoogleApiClient.");
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    LocationRequest.create()
                            .setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(LOCATION_UPDATE_TIME)
                            .setSmallestDisplacement(LOCATION_UPDATE_DISTANCE), mGoogleLocationListener);
        }
    }

    private void removeGoogleLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mGoogleLocationListener != null) {
            TwLog.i(getClass(), "Stopping location updates from GoogleApiClient.");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mGoogleLocationListener);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only API_UNAVAILABLE switches to the Android LocationManager, and the flag is never set
        // back to true. Other failures leave the Google path in use for the next attempt.
        if (connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
            mGoogleApiAvailable = false;
            if (listenForLocationIfPermitted()) {
                registerAtAvailableProviders();
            }
        }
    }

    public static LocationManager getInstance() {
        // The holder class is initialized on first access, so the instance is created lazily and
        // once, guarded by class initialization.
        return LazyHolder.INSTANCE;
    }

    /**
     * Private constructor, call {@link #initialize(Context)} before using
     */
    private LocationManager() {
    }


    @Override
    public synchronized void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Cannot initialize the LocationManager on a null context!");
        }
        mApplicationContext = context.getApplicationContext();
        mLocationManager = (android.location.LocationManager) mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
        listenForLocationIfPermitted();
    }

    @Override
    public Location getLastKnownLocation() {
        // A mock location overrides everything, including the permission check.
        if (mMockLocation != null) {
            return mMockLocation;
        }

        // Without permission this returns null even if an earlier fix is still stored.
        if (!listenForLocationIfPermitted()) {
            return null;
        }

        // if for some reason our location listener did not receive position update events, we fetch location by our own
        if (mLocationManager != null) {
            // Polling happens only on the Android fallback path, and only when there is no fix or
            // it is older than 2 * 5000 = 10000 ms.
            if (!mGoogleApiAvailable && (mCurrentLocation == null || System.currentTimeMillis() - mCurrentLocation.getTime() > LOCATION_UPDATE_TIME * 2)) {
                try {
                    float minAccuracy = Float.MAX_VALUE; //the smaller this value the more accurate is our location
                    long timeDifference = Long.MIN_VALUE; //the higher this the more recent is our location
                    final long minTime = System.currentTimeMillis() - LOCATION_UPDATE_TIME;
                    final List<String> matchingProviders = mLocationManager.getAllProviders();
                    // Keeps the recent fix with the smallest accuracy radius. A fix of 8 m beats one of
                    // 30 m whatever order the providers come in.
                    for (String provider : matchingProviders) {
                        Location location = mLocationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            float accuracy = location.getAccuracy();
                            long time = location.getTime();
                            if (time > minTime && accuracy < minAccuracy) { //we accept the new location if it's newer than LOCATION_UPDATE_TIME and the accuracy is better
                                mCurrentLocation = location;
                                minAccuracy = accuracy;
                                timeDifference = time;
                            } else if (time < minTime && minAccuracy == Float.MAX_VALUE && time > timeDifference) { // otherwise, as long as no accurate location was found, accept the most recent one
                                mCurrentLocation = location;
                                timeDifference = time;
                            }
                        }
                    }
                } catch (Exception e) {
                    TwLog.e(getClass(), "Could not determine location!", e);
                }
            }
        }
        return mCurrentLocation;
    }

    @Override
    public void setMockLocation(Location mMockLocation) {
        this.mMockLocation = mMockLocation;
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean areLocationServicesEnabled() {
        boolean servicesEnabled = false;

        if (mLocationManager != null) {
            List<String> enabledProviders = mLocationManager.getProviders(true);
            // Counts as enabled unless the passive provider is the only one: ["passive"] gives
            // false, ["passive", "network"] gives true.
            servicesEnabled = !enabledProviders.contains("null") && !(enabledProviders.size() == 1 && enabledProviders.get(0).equals(android.location.LocationManager.PASSIVE_PROVIDER));
        }

        return servicesEnabled;
    }

    @Override
    public boolean isGpsProviderEnabled() {
        return mLocationManager != null && mLocationManager.getProviders(true).contains(android.location.LocationManager.GPS_PROVIDER);
    }


    /**
     * Checks whether the user is located in the given guide.
     *
     * @param guide
     * @return true if the user is in the guide
     */
    public boolean isUserLocationInGuide(Guide guide) {
        // Compares against the stored fix rather than a mock location. With no fix, the user is
        // never "in" a guide.
        if (mCurrentLocation != null && mCurrentLocation.distanceTo(guide.getAndroidLocation()) <= LocationManager.DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isGpsLocation(Location location) {
        return android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }

    /**
     * Returns false only when permission is missing. Otherwise it makes sure the Google client
     * exists and is connecting, or the GPS status listener is added once.
     */
    private synchronized boolean listenForLocationIfPermitted() {
        boolean listenEnabled = true;
        if (!hasLocationPermission()) {
            listenEnabled = false;
        } else {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(mApplicationContext, this, this)
                        .addApi(LocationServices.API)
                        .build();
            }

            // first try google api
            if (mGoogleApiAvailable) {
                // if Google Play services are available: use fused location api by google
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            } else {
                // use android location manager if google location manager not available
                if (!mIsListeningForLocation) {
                    // mIsListeningForLocation keeps the GPS status listener from being added more
                    // than once.
                    mLocationManager.addGpsStatusListener(LocationManager.this);
                }
            }
            mIsListeningForLocation = true;
        }
        return listenEnabled;
    }


    /**
     * Requests location updates from all available providers.
     *
     * @return true if registering successful
     */
    private boolean registerAtAvailableProviders() {
        boolean registeringSucessful = true;

        // Providers are registered only while listeners exist; otherwise this returns false and
        // registers nothing.
        if (mLocationManager != null && !mListeners.isEmpty()) { //in case there are any listeners listening - we registere them
            TwLog.i(getClass(), "Starting location updates from Android LocationManager.");
            Criteria highAccuracyCriteria = new Criteria();
            // The same Criteria object is reused for coarse, then fine. If both resolve to the
            // same provider, the duplicate check registers it only once.
            highAccuracyCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

            //try to register for coarse accuracy provider
            registerAtProvider(highAccuracyCriteria);

            //try to register for fine accuracy provider
            highAccuracyCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            registerAtProvider(highAccuracyCriteria);
        } else {
            registeringSucessful = false;
        }
        return registeringSucessful;
    }

    /**
     * Requests location updates from the provider that fulfills the criteria, if no provider registration is existing.
     *
     * @param criteria
     */
    private void registerAtProvider(Criteria criteria) {
        // register location listener to best available provider
        final String bestPositionProvider = mLocationManager.getBestProvider(criteria, true);
        // The map lookup keeps a provider from being registered twice.
        if (bestPositionProvider != null && mProviderRegistrations.get(bestPositionProvider) == null) { //last check makes sure, we do not register the same listener twice at the same provider
            TwLog.i(getClass(), "registering at location provider " + bestPositionProvider);
            LocationUpdateListener listener = new LocationUpdateListener(bestPositionProvider);
            if (hasLocationPermission()) {
                mLocationManager.requestLocationUpdates(bestPositionProvider, LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, listener);
                mProviderRegistrations.put(bestPositionProvider, listener);
                // Passes the provider's last fix through onLocationChanged, which keeps the better
                // fix and notifies listeners.
                Location lastKnown = mLocationManager.getLastKnownLocation(bestPositionProvider);
                if (lastKnown != null) {
                    onLocationChanged(lastKnown); //we need to set the current last location. it is not already set for gps
                }
            }
        }
    }

    /**
     * Unregisters all location listeners at all available providers.
     */
    private void unregisterAllListeners() {
        // Without permission nothing is removed and the map keeps its entries.
        if (hasLocationPermission()) {
            TwLog.i(getClass(), "Stopping location updates from Android LocationManager.");
            Collection<LocationUpdateListener> listeners = mProviderRegistrations.values();
            for (LocationUpdateListener listener : listeners) {
                mLocationManager.removeUpdates(listener);
                TwLog.i(getClass(), "unregistered from location provider " + listener);
            }
            mProviderRegistrations.clear();
        }
    }

    @Override
    public void addListener(BestAvailableLocationListener locationListener) {
        if (listenForLocationIfPermitted()) {
            // Adding the same listener twice is ignored.
            if (!mListeners.contains(locationListener)) {
                mListeners.add(locationListener);
                TwLog.i(getClass(), "LocationManager#add has now " + mListeners.size() + " listeners ");

                if (!mGoogleApiAvailable) {
                    //google api not available, use old fashion android api
                    registerAtAvailableProviders();
                } else {
                    // If the client is still connecting, onConnected() starts the updates once it
                    // sees a non-empty listener list.
                    if (mGoogleApiClient.isConnected()) {
                        requestGoogleLocationUpdates();
                    }
                }
            }
        }
    }

    @Override
    public void removeListener(BestAvailableLocationListener locationListener) {
        if (listenForLocationIfPermitted()) {
            mListeners.remove(locationListener);
            TwLog.i(getClass(), "LocationManager#remove has now " + mListeners.size() + " listeners");
            // Updates stop only when the last listener is removed.
            if (mListeners.isEmpty()) {
                //no more listeners, we can remove location update listeners
                if (!mGoogleApiAvailable) {
                    unregisterAllListeners();
                } else {
                    if (mGoogleApiClient.isConnected()) {
                        removeGoogleLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * Notifies all listener when the user' location has changed
     *
     * @param location
     */
    private synchronized void onLocationChanged(Location location) {
        //depending on wheter we use mock location or not, we take it or not
        if (mMockLocation == null || location == mMockLocation) {
            boolean newLocationIsBetter = false;
            if (mCurrentLocation == null) {
                // if we don't have a location, any other location is better per definition
                newLocationIsBetter = true;
                mCurrentLocation = location;
                if (location != null) {
                    TwLog.i(getClass(), "received location update, lng=" + location.getLongitude() + ", lat=" + location.getLatitude());
                }
            } else {
                final long timeDifference = location.getTime() - mCurrentLocation.getTime();
                TwLog.i(getClass(), "received location update, time diff=" + timeDifference + ", old accuracy=" + mCurrentLocation.getAccuracy() + " new accuracy = " + location.getAccuracy() + " new height=" + location.getAltitude());


                // Accepts a fix that is more than 5000 ms newer or has a smaller accuracy radius.
                // Old fix at t=0 with 5 m: new at t=6000 with 50 m is accepted, new at t=3000 with
                // 50 m is rejected.
                if (mCurrentLocation == null || // first location -> accept
                        timeDifference > LOCATION_UPDATE_TIME || // old location is older than X seconds -> accept ( i.e. even if the new location has a lower accuracy, it has a more up to date timestamp)
                        location.getAccuracy() < mCurrentLocation.getAccuracy()) {  // new location is more accurate -> accept
                    newLocationIsBetter = true;
                    mCurrentLocation = location;
                }
            }

            // Listeners receive only accepted fixes, never rejected ones.
            if (newLocationIsBetter) {
                for (BestAvailableLocationListener listener : mListeners) {
                    listener.onLocationChanged(location);
                }
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case 0:
            case GpsStatus.GPS_EVENT_STARTED:
                // try again to get providers, in case GPS or any other provider have been switched on
                registerAtAvailableProviders();
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            case GpsStatus.GPS_EVENT_STOPPED:
                break;
        }
    }


    /**
     * Calculates the distance from the current location to this location.
     *
     * @param location
     * @return the distance from the user to this location in meters
     */
    public static float calculateDistance(com.garsavex.models.Location location) {
        // A null model location gives a distance of 0.
        return location == null ? 0 : calculateDistance(location.getLatitude(), location.getLongitude());
    }

    /**
     * Calculates the distance from current location in meter to given location
     *
     * @param latitude
     * @param longitude
     * @return the distance in meters, or 0 if no location is known
     */
    public static float calculateDistance(double latitude, double longitude) {
        // (0, 0) is treated as "no coordinate" and gives 0. Arguments are passed longitude-first
        // to match the three-argument overload.
        return latitude == 0 && longitude == 0 ? 0 : calculateDistance(getInstance().getLastKnownLocation(), longitude, latitude);
    }

    /**
     * Calculates the distance between given coordinates and an origin location
     *
     * @param originLocation whose coordinates are taken as the origin coordinate for calculating the distance
     * @param longitude      longitude of the other coordinate
     * @param latitude       latitude of the other coordinate
     * @return the distance from the given coordinate to the given location in meters
     */
    public static float calculateDistance(Location originLocation, double longitude, double latitude) {
        if (originLocation == null) {
            return 0;
        }
        float[] results = new float[1];
        // A one-element array receives only the distance in meters, not the bearings.
        Location.distanceBetween(latitude, longitude, originLocation.getLatitude(), originLocation.getLongitude(), results);
        return results[0];
    }


    /**
     * Computes the bearing from the current location to the given location.
     *
     * @param currentUserHeading device compass heading
     * @param toLatitude         towards latitude
     * @param toLongitude        towards longitude
     * @return the bearing or -1 if currrent location is unknown
     */
    public static double getBearingToLocation(double currentUserHeading, double toLatitude, double toLongitude) {
        Location lastLocation = LocationManager.getInstance().getLastKnownLocation();
        if (lastLocation == null) {
            return -1f;
        }
        // bearingTo gives -180..180 degrees. Subtracting the heading and shifting once by 360:
        // bearing -90 with heading 30 gives -120, which becomes 240.
        double bearingOld = normalizeDegree(lastLocation.bearingTo(newLocation(toLatitude, toLongitude)) - currentUserHeading);
        return bearingOld;
    }

    /**
     * Helper method to shift a negative degree value into the positive range by adding 360
     *
     * @param value the value
     * @return the value, increased by 360 if it was negative
     */
    private static double normalizeDegree(double value) {
        // Adds 360 once: -30 becomes 330, and 45 stays 45.
        if (value >= 0.0d) {
            return value;
        } else {
            return value + 360;
        }
    }


    public static Location newLocation(double latitutude, double longitude) {
        Location location = new Location("garsavex");
        location.setLatitude(latitutude);
        location.setLongitude(longitude);
        return location;
    }

    private static final class LazyHolder {
        private static final LocationManager INSTANCE = new LocationManager();
    }

    /**
     * Helper class for receiving location updates from an Android location provider.
     */
    private class LocationUpdateListener implements android.location.LocationListener {
        private String mProviderName;

        public LocationUpdateListener(String providerName) {
            mProviderName = providerName;
        }

        @Override
        public final void onLocationChanged(Location location) {
            LocationManager.this.onLocationChanged(location);
        }

        @Override
        public void onProviderDisabled(String s) {
            //try to switch provider
            registerAtAvailableProviders();
        }

        @Override
        public void onProviderEnabled(String s) {
            //try to switch provider
            registerAtAvailableProviders();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    // try again to get providers, in case the provider has been switched on
                    registerAtAvailableProviders();
                    break;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            else if (o == null || getClass() != o.getClass())
                return false;

            LocationUpdateListener that = (LocationUpdateListener) o;

            return mProviderName.equals(that.mProviderName);
        }

        @Override
        public int hashCode() {
            return mProviderName.hashCode();
        }

        @Override
        public String toString() {
            return mProviderName;
        }
    }

}

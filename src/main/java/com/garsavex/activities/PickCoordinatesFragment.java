/*
 * Lets the user pick a point on a map with a long press and returns its latitude and longitude to
 * the calling activity as a result. Callers build the launch intent with newIntent and read the
 * answer with getActivityResult; both use the same extra keys. The fragment gets a map provider in
 * onCreate and starts or waits for its initialization in onCreateView. Once the map view exists,
 * it centers the map on the passed coordinates or on a fallback location. Each long press updates
 * the stored coordinates and the pin-dropped flag, which together decide whether the save menu
 * item is enabled.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

public class PickCoordinatesFragment extends AbstractFragment implements MapProvider.MapProviderInitializationListener, MapProvider.MapViewEventListener
{
    /**
     * These keys are shared by the launch intent, the saved instance state and the result intent,
     * so newIntent, parseArguments, onSaveInstanceState and getActivityResult must keep using the
     * same names.
     */
    private static final String KEY_LATITUDE = "KEY_LATITUDE";
    private static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    private static final String KEY_LOCATION_NAME = "KEY_LOCATION_NAME";
    private static final String KEY_USER_PIN_DROPPED = "KEY_USER_PIN_DROPPED";

    private MapProvider mMapProvider;
    /**
     * A latitude and longitude of exactly 0 and 0 together are treated throughout as "no
     * coordinates given".
     */
    private double mCurrentLatitude, mCurrentLongitude;
    private String mLocationName;
    /**
     * True once the user has long-pressed the map, or when restored as true from saved state; it
     * gates both saving and the delayed hint.
     */
    private boolean mUserPinDropped;
    /**
     * Kept so that a long press or the view teardown can dismiss the hint that appears three
     * seconds after the map opens on passed coordinates.
     */
    private Snackbar mHintSnackbar;

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_pick_coordinates;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setSubtitle, because the subtitle uses the location name read here.
        parseArguments(savedInstanceState);
        setTitle(R.string.pick_coordinates_fragment_title);
        setSubtitle(mLocationName);
        mMapProvider = MapProviderFactory.getMapProvider(getApplicationContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Registered before any initialization so that onMapViewCreated reaches this fragment; it
        // is cleared again in onDestroyView.
        mMapProvider.setMapViewEventListener(this);
        // In both not-ready cases the waiting dialog is shown, and onMapViewCreated dismisses it.
        // initialize is only called when the provider is not already initializing, so a second
        // start is never requested.
        if(!mMapProvider.isInitialized())
        {
            showWaitingDialog();
            if(!mMapProvider.isInitializing())
                mMapProvider.initialize(this);
        }
        else onMapProviderInitialized();

        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        final ActionBar supportActionbar = activity.getSupportActionBar();
        if(supportActionbar != null)
            supportActionbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        return mContentView;
    }

    /**
     * Restored state takes priority over the launch arguments for the coordinates and the pin
     * flag. The location name always comes from the launch arguments, because onSaveInstanceState
     * does not store it. Missing keys read as 0 and false.
     */
    private void parseArguments(Bundle savedInstanceState)
    {
        Bundle arguments;
        if(savedInstanceState != null)
            arguments = savedInstanceState;
        else arguments = getArguments();

        mCurrentLatitude = arguments.getDouble(KEY_LATITUDE);
        mCurrentLongitude = arguments.getDouble(KEY_LONGITUDE);
        mLocationName = getArguments().getString(KEY_LOCATION_NAME);
        mUserPinDropped = arguments.getBoolean(KEY_USER_PIN_DROPPED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putDouble(KEY_LATITUDE, mCurrentLatitude);
        outState.putDouble(KEY_LONGITUDE, mCurrentLongitude);
        outState.putBoolean(KEY_USER_PIN_DROPPED, mUserPinDropped);
    }

    @Override
    public void onDestroyView()
    {
        if(mHintSnackbar != null && mHintSnackbar.isShown())
        {
            mHintSnackbar.dismiss();
            mHintSnackbar = null;
        }

        mMapProvider.setMapViewEventListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        mMapProvider.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_action_save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // getItem(0) assumes the save action is the first item of the inflated menu. Save is
        // enabled only after a long press and with a non-zero coordinate pair. For example, a
        // fresh screen opened on 48.2, 16.4 keeps it disabled until the user long-presses.
        menu.getItem(0).setEnabled(mUserPinDropped && (mCurrentLatitude != 0 || mCurrentLongitude != 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_save:
                // Only action_save sets RESULT_OK with the coordinates.
                final Intent result = new Intent();
                result.putExtra(KEY_LATITUDE, mCurrentLatitude);
                result.putExtra(KEY_LONGITUDE, mCurrentLongitude);
                getActivity().setResult(Activity.RESULT_OK, result);
        }

        // Every selected item ends the screen, not just save; any other item finishes without
        // setting a result here.
        finish();
        return true;
    }

    /**
     * Missing extras come back as 0, 0, the same pair this fragment treats as unset.
     */
    public static Pair<Double, Double> getActivityResult(Intent result)
    {
        return Pair.of(result.getDoubleExtra(KEY_LATITUDE, 0), result.getDoubleExtra(KEY_LONGITUDE, 0));
    }

    @Override
    public void finish()
    {
        ActivityHelper.transitionSlideDown(getActivity());
        super.finish();
    }

    /**
     * Passing 0, 0 as the start makes onMapViewCreated choose a fallback center instead of
     * dropping a pin.
     */
    public static Intent newIntent(double StartingLatitude, double startingLongitude, String locationName, Context context, Class<? extends Activity> activityClass)
    {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(KEY_LATITUDE, StartingLatitude);
        intent.putExtra(KEY_LONGITUDE, startingLongitude);
        intent.putExtra(KEY_LOCATION_NAME, locationName);
        return intent;
    }

    // Implementation of MapProvider.MapProviderInitializationListener interface

    @Override
    public void onMapProviderInitialized()
    {
        // Initialization can complete after the view is gone or the fragment is detached, so the
        // map is only attached to map_container while both still hold.
        if(!isViewDestroyed() && isAdded())
            mMapProvider.displayMap((ViewGroup)findViewById(R.id.map_container), 0);
    }

    // Implementation of MapProvider.MapViewEventListener interface

    @Override
    public void onMapViewCreated()
    {
        dismissWaitingDialog();

        mMapProvider.removeAllMapOverlays();

        final Location location;
        // Worked example: opened with 0, 0, no pin is requested and the map centers on a fallback;
        // opened with 52.5, 13.4, the map centers there and a pin is dropped.
        final boolean userRequestedMap = (mCurrentLatitude != 0 || mCurrentLongitude != 0);
        mMapProvider.setZoomLevel(18, false);

        if(!userRequestedMap)
        {
            final Location currentLocation = LocationManager.getInstance().getLastKnownLocation();
            final Guide currentGuide = DataController.getInstance().getCurrentGuide();
            // The device location is used unless a current guide lies more than 40000 meters away
            // (distanceTo returns meters). For example, a device 10 km from the guide is used,
            // while one 100 km away yields the guide's location. With neither a device location
            // nor a guide, the fixed office location is used.
            if(currentLocation != null && (currentGuide == null || currentGuide.getAndroidLocation().distanceTo(currentLocation) <= 40000.0F))
                location = currentLocation;
            else if(currentGuide != null)
                location = currentGuide.getAndroidLocation();
            else location = LocationManager.GARSAVEX_OFFICE_LOCATION;

            // The device location is passed to the provider even when the guide or office was
            // chosen as the center.
            if(currentLocation != null)
                mMapProvider.notifyLocationChanged(currentLocation);
        }
        else
        {
            location = new Location("garsavex");
            location.setLatitude(mCurrentLatitude);
            location.setLongitude(mCurrentLongitude);
        }

        mMapProvider.centerOnLocation(location, false);

        if(userRequestedMap)
        {
            // Both runnables re-check that the view, the fragment and the provider still exist,
            // because they can run after teardown.
            mContentView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!isViewDestroyed() && isAdded() && !mMapProvider.isDestroyed())
                        mMapProvider.dropPin(location.getLatitude(), location.getLongitude());
                }
            }, 500);

            mContentView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Skipped if the user long-pressed during the three seconds or the restored
                    // state already had a dropped pin; once shown, it stays until a long press or
                    // onDestroyView dismisses it.
                    if(!mUserPinDropped && !isViewDestroyed() && isAdded() && !mMapProvider.isDestroyed())
                    {
                        mHintSnackbar = Snackbar.make(mContentView, R.string.pick_coordinates_fragment_hint, Snackbar.LENGTH_INDEFINITE);
                        mHintSnackbar.show();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Route, zoom, region and pan events are ignored; this screen only reacts to map creation and
     * long presses.
     */
    @Override
    public void onRouteShown(int size)
    {
    }

    @Override
    public void onRouteCalculationFailed()
    {
    }

    @Override
    public void onRouteDismissed(int routeCalculationId, boolean byUserInteraction)
    {
    }

    @Override
    public void onZoomLevelChanged(float newZoomLevel, BoundingBox newMapBounds)
    {
    }

    @Override
    public void onMapRegionChanged(float currentZoomLevel, double centerLatitude, double centerLongitude)
    {

    }

    @Override
    public void onMapPanned(BoundingBox newMapBounds)
    {
    }

    @Override
    public void onMapLongPressed(double latitude, double longitude, float x, float y)
    {
        // Each long press replaces the stored point and then re-prepares the menu, so
        // onPrepareOptionsMenu can enable save.
        mUserPinDropped = true;
        if(mHintSnackbar != null && mHintSnackbar.isShown())
        {
            mHintSnackbar.dismiss();
            mHintSnackbar = null;
        }
        mMapProvider.dropPin(latitude, longitude);
        mCurrentLatitude = latitude;
        mCurrentLongitude = longitude;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Returning false from each tap handler leaves all taps unconsumed by this screen.
     */
    @Override
    public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y)
    {
        return false;
    }

    @Override
    public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x, float y)
    {
        return false;
    }

    @Override
    public boolean onTripItemTapped(PlaceListItem tripItem, PlaceList trip, double latitude, double longitude, float x, float y)
    {
        return false;
    }

    @Override
    public boolean onPlaceSearchResultTapped(PlaceSearchResult place, double latitude, double longitude, float x, float y)
    {
        return false;
    }

    @Override
    public boolean onPoiTapped(int id, double latitude, double longitude, float x, float y)
    {
        return false;
    }

    @Override
    public boolean onDroppedPinTapped(double latitude, double longitude, float x, float y)
    {
        return false;
    }

    @Override
    public boolean onMapTapped(double latitude, double longitude, float x, float y)
    {
        return false;
    }
}

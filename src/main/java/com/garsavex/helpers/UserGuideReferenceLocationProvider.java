package com.garsavex.helpers;

import android.location.Location;

import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;

/**
 * The user's location while the user is inside the guide's area, otherwise the guide's own
 * location. Asked anew on each search, so it follows the user.
 */
public class UserGuideReferenceLocationProvider implements ReferenceLocationProvider {

    private final Guide mGuide;
    private final LocationManager mLocationManager;

    public UserGuideReferenceLocationProvider(Guide guide, LocationManager locationManager) {
        mGuide = guide;
        mLocationManager = locationManager;
    }

    @Override
    public Location getReferenceLocation() {
        return mLocationManager.isUserLocationInGuide(mGuide) ? mLocationManager.getLastKnownLocation() : mGuide.getAndroidLocation();
    }
}

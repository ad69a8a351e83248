package com.garsavex.location;

import android.content.Context;
import android.location.Location;

/**
 * The app's source of the device location.
 */
public interface LocationManagerInterface {

    void initialize(Context context);

    /**
     * @return the best location known, or null when there is none.
     */
    Location getLastKnownLocation();

    /**
     * A location that is reported instead of the device's own while set; null clears it.
     */
    void setMockLocation(Location location);

    boolean areLocationServicesEnabled();

    boolean isGpsProviderEnabled();

    boolean isGpsLocation(Location location);

    void addListener(BestAvailableLocationListener listener);

    void removeListener(BestAvailableLocationListener listener);
}

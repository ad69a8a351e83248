package com.garsavex.location;

import android.location.Location;

/**
 * Receives the best device location known, each time it improves or changes.
 */
public interface BestAvailableLocationListener {

    void onLocationChanged(Location location);
}

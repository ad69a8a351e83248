/*
 * Stores one immutable latitude and longitude pair of a track; it is Serializable so a serialized
 * MapTrack can carry its points.
 */
package com.garsavex.models;

import java.io.Serializable;

/**
 * A point of a map track.
 */
public class MapPoint implements Serializable {

    private static final long serialVersionUID = 1837467300429551802L;

    private final double mLatitude;
    private final double mLongitude;

    public MapPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * (0, 0) counts as no position, as for locations.
     */
    public boolean hasValidCoordinates() {
        // A point fails only when both coordinates are zero, so (0, 12.5) still returns true.
        return mLatitude != 0 || mLongitude != 0;
    }
}

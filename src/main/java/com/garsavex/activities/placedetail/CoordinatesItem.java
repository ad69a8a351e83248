/*
 * Holds a latitude/longitude pair as a coordinates feedback item, with no label and a location
 * icon. The displayed value is the pair joined by a comma. Each setter rebuilds that string
 * through setValue, so the text always matches both fields.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.R;

/**
 * Delivers coordinate info to the caller.
 */
public final class CoordinatesItem extends PoiFeedbackItem {

    private double latitude;
    private double longitude;

    CoordinatesItem(double latitude, double longitude) {
        super(PoiFeedbackItemType.COORDINATES,
                "",
                R.drawable.ic_location_searching_black_24dp,
                toString(latitude, longitude),
                0);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * String.valueOf prints each double in full without rounding, so 52.5 and 13.4 give
     * "52.5,13.4".
     */
    private static String toString(double latitude, double longitude) {
        return String.valueOf(latitude) + "," + String.valueOf(longitude);
    }

    /**
     * Rebuilds the value from both fields, not just the one changed, so the string keeps the
     * current longitude.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;

        setValue(toString(latitude, longitude));
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;

        setValue(toString(latitude, longitude));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Treats (0,0) as unset, and any nonzero component counts as valid. Negative zero also equals
     * 0, so it counts as unset too.
     */
    public boolean hasValidCoordinates() {
        return latitude != 0 || longitude != 0;
    }
}

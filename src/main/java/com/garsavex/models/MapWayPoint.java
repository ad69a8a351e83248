/*
 * Holds an immutable, serializable way point with a position, title, description and icon name.
 * Equality and hashing use only the position and title, so two points at the same place with the
 * same title are equal even when their descriptions or icons differ.
 */
package com.garsavex.models;

import java.io.Serializable;

/**
 * A marked point of a track shown on the map, from a MAP_WAY_POINT fact.
 */
public class MapWayPoint implements Serializable {

    private static final long serialVersionUID = 2941093325412877361L;

    private final double mLatitude;
    private final double mLongitude;
    private final String mTitle;
    private final String mDescription;
    private final String mIconName;

    public MapWayPoint(double latitude, double longitude, String title, String description, String iconName) {
        mLatitude = latitude;
        mLongitude = longitude;
        mTitle = title;
        mDescription = description;
        mIconName = iconName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIconName() {
        return mIconName;
    }

    /**
     * As in MapPoint, only (0, 0) counts as having no position.
     */
    public boolean hasValidCoordinates() {
        return mLatitude != 0 || mLongitude != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MapWayPoint that = (MapWayPoint) o;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which matches the doubleToLongBits values that hashCode uses.
        return Double.compare(that.mLatitude, mLatitude) == 0
                && Double.compare(that.mLongitude, mLongitude) == 0
                && (mTitle != null ? mTitle.equals(that.mTitle) : that.mTitle == null);
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(mLatitude);
        bits = 31 * bits + Double.doubleToLongBits(mLongitude);
        // The 64-bit mix is folded into an int by xoring its high and low halves, and then the
        // title hash is added.
        return 31 * (int) (bits ^ (bits >>> 32)) + (mTitle != null ? mTitle.hashCode() : 0);
    }
}

/*
 * Keeps four bounds and caches the spans and center derived from them. Every constructor goes
 * through the four-value constructor, which computes the cached values once. Callers that move
 * several bounds use the NoRefresh setters and then call refreshSpansAndCenter once. The center
 * getters, getCenterLocation and overlapRatio read only the cached values, while equals, hashCode
 * and toString read only the bounds.
 */
package com.garsavex.models;

import java.io.Serializable;

/**
 * A latitude/longitude rectangle. Spans and center are derived from the bounds; the NoRefresh
 * setters leave them stale until refreshSpansAndCenter is called.
 */
public class BoundingBox implements Serializable {

    private static final long serialVersionUID = -2616282366893733591L;

    private double mMinimumLatitude;
    private double mMaximumLatitude;
    private double mMinimumLongitude;
    private double mMaximumLongitude;

    /**
     * Written only by refreshSpansAndCenter; overlapRatio reads the spans of the other box to get
     * its area.
     */
    private double mLatitudeSpan;
    private double mLongitudeSpan;
    private double mCenterLatitude;
    private double mCenterLongitude;

    /**
     * All bounds zero, so both spans are 0 and the center is 0,0; as the other box in overlapRatio
     * it always gives 0.
     */
    public BoundingBox() {
        this(0, 0, 0, 0);
    }

    /**
     * Copies the bounds only and recomputes spans and center from them, so stale cached values of
     * the other box are not carried over.
     */
    public BoundingBox(BoundingBox other) {
        this(other.mMinimumLatitude, other.mMaximumLatitude, other.mMinimumLongitude, other.mMaximumLongitude);
    }

    public BoundingBox(double minimumLatitude, double maximumLatitude, double minimumLongitude, double maximumLongitude) {
        mMinimumLatitude = minimumLatitude;
        mMaximumLatitude = maximumLatitude;
        mMinimumLongitude = minimumLongitude;
        mMaximumLongitude = maximumLongitude;
        refreshSpansAndCenter();
    }

    public double getMinimumLatitude() {
        return mMinimumLatitude;
    }

    public double getMaximumLatitude() {
        return mMaximumLatitude;
    }

    public double getMinimumLongitude() {
        return mMinimumLongitude;
    }

    public double getMaximumLongitude() {
        return mMaximumLongitude;
    }

    public double getCenterLatitude() {
        return mCenterLatitude;
    }

    public double getCenterLongitude() {
        return mCenterLongitude;
    }

    public android.location.Location getCenterLocation() {
        android.location.Location location = new android.location.Location("garsavex");
        location.setLatitude(mCenterLatitude);
        location.setLongitude(mCenterLongitude);
        return location;
    }

    /**
     * Leaves spans and center unchanged; call refreshSpansAndCenter after the last bound is set.
     */
    public void setMinimumLatitudeNoRefresh(double minimumLatitude) {
        mMinimumLatitude = minimumLatitude;
    }

    public void setMaximumLatitudeNoRefresh(double maximumLatitude) {
        mMaximumLatitude = maximumLatitude;
    }

    public void setMinimumLongitudeNoRefresh(double minimumLongitude) {
        mMinimumLongitude = minimumLongitude;
    }

    public void setMaximumLongitudeNoRefresh(double maximumLongitude) {
        mMaximumLongitude = maximumLongitude;
    }

    /**
     * Example: latitudes 48 to 49 give span 1 and center latitude 48.5. The bounds are taken as
     * given, so a minimum above the maximum gives a negative span.
     */
    public void refreshSpansAndCenter() {
        mLatitudeSpan = mMaximumLatitude - mMinimumLatitude;
        mLongitudeSpan = mMaximumLongitude - mMinimumLongitude;
        mCenterLatitude = mMinimumLatitude + mLatitudeSpan / 2;
        mCenterLongitude = mMinimumLongitude + mLongitudeSpan / 2;
    }

    /**
     * The share of the other box's area that lies inside this box, from 0 (disjoint, or the other
     * box has no area) to 1 (the other box lies completely inside this one).
     */
    public double overlapRatio(BoundingBox other) {
        // Uses the other box's cached spans, so that box must be refreshed after any NoRefresh
        // setter for its area to match its bounds.
        double otherArea = other.mLatitudeSpan * other.mLongitudeSpan;
        if (otherArea <= 0) {
            return 0;
        }
        // Example: this box 0 to 2 in both axes, the other 1 to 3 in both; the overlaps are 1 and
        // 1 and the other area is 4, giving 0.25.
        double latitudeOverlap = Math.min(mMaximumLatitude, other.mMaximumLatitude) - Math.max(mMinimumLatitude, other.mMinimumLatitude);
        double longitudeOverlap = Math.min(mMaximumLongitude, other.mMaximumLongitude) - Math.max(mMinimumLongitude, other.mMinimumLongitude);
        // Boxes that only touch along an edge overlap by 0 and give 0.
        if (latitudeOverlap <= 0 || longitudeOverlap <= 0) {
            return 0;
        }
        return latitudeOverlap * longitudeOverlap / otherArea;
    }

    /**
     * True when this box lies completely inside the other one (edges included).
     */
    public boolean containedIn(BoundingBox other) {
        // Uses only the bounds, so stale spans do not matter here; a box is contained in an equal
        // box.
        return mMinimumLatitude >= other.mMinimumLatitude && mMaximumLatitude <= other.mMaximumLatitude
                && mMinimumLongitude >= other.mMinimumLongitude && mMaximumLongitude <= other.mMaximumLongitude;
    }

    /**
     * Compares the bounds only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BoundingBox that = (BoundingBox) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
        // bit patterns hashCode uses, so equal boxes always hash alike.
        return Double.compare(that.mMinimumLatitude, mMinimumLatitude) == 0
                && Double.compare(that.mMaximumLatitude, mMaximumLatitude) == 0
                && Double.compare(that.mMinimumLongitude, mMinimumLongitude) == 0
                && Double.compare(that.mMaximumLongitude, mMaximumLongitude) == 0;
    }

    @Override
    public int hashCode() {
        // Folds the raw bits of the four bounds with factor 31 into a long, then XORs its two
        // halves into an int.
        long bits = Double.doubleToLongBits(mMinimumLatitude);
        bits = 31 * bits + Double.doubleToLongBits(mMaximumLatitude);
        bits = 31 * bits + Double.doubleToLongBits(mMinimumLongitude);
        bits = 31 * bits + Double.doubleToLongBits(mMaximumLongitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        // Spans and center are left out, so a box with stale cached values prints the same as a
        // refreshed one.
        return "BoundingBox{" +
                "minLat=" + mMinimumLatitude +
                ", maxLat=" + mMaximumLatitude +
                ", minLon=" + mMinimumLongitude +
                ", maxLon=" + mMaximumLongitude +
                '}';
    }
}

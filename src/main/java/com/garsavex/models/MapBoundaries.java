/*
 * Holds one guide's rectangular map area as read from the MapBoundaries table, with getters for
 * its corners and zoom limit. toBoundingBox turns the two corners into a BoundingBox for map code,
 * and the guide id column constant lets queries select a guide's row.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The map area of a guide, with the highest zoom level its offline map supports (0 when not
 * limited).
 */
@DatabaseTable(tableName = "MapBoundaries")
public class MapBoundaries {

    public static final String COLUMN_GUIDE_ID = "guideId";

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField
    private int tripId;

    @DatabaseField
    private double upperLeftLatitude;

    @DatabaseField
    private double upperLeftLongitude;

    @DatabaseField
    private double bottomRightLatitude;

    @DatabaseField
    private double bottomRightLongitude;

    @DatabaseField
    private double maxZoomLevel;

    public double getUpperLeftLatitude() {
        return upperLeftLatitude;
    }

    public double getUpperLeftLongitude() {
        return upperLeftLongitude;
    }

    public double getBottomRightLatitude() {
        return bottomRightLatitude;
    }

    public double getBottomRightLongitude() {
        return bottomRightLongitude;
    }

    public double getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * Passes the bottom latitude first, then the upper latitude, then the left and right
     * longitudes; this order must match the BoundingBox constructor's parameters.
     */
    public BoundingBox toBoundingBox() {
        return new BoundingBox(bottomRightLatitude, upperLeftLatitude, upperLeftLongitude, bottomRightLongitude);
    }
}

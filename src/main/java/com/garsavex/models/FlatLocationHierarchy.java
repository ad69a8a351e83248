/*
 * Maps one row of the FlatLocationHierarchy table, tying a location to its guide, trip and
 * language. The class has no accessors, so ORMLite sets the fields and queries use the public
 * column constants.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FlatLocationHierarchyDao;

/**
 * The hierarchy row of a location in one language.
 */
@DatabaseTable(tableName = "FlatLocationHierarchy", daoClass = FlatLocationHierarchyDao.class)
public class FlatLocationHierarchy {

    /**
     * Public column names for the queries that filter hierarchy rows.
     */
    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LANGUAGE = "language";

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;
}

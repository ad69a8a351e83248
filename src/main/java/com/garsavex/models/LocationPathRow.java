package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationPathDao;

/**
 * One path of a location in the guide's location tree, e.g. "/42/7/15/".
 */
@DatabaseTable(tableName = "LocationPath", daoClass = LocationPathDao.class)
public class LocationPathRow {

    @DatabaseField
    private int locationId;

    @DatabaseField
    private int guideId;

    @DatabaseField
    private String path;

    public String getPath() {
        return path;
    }
}

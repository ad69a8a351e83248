/*
 * Maps one row of the LocationMapGuideMapping table, linking an offline map entry by location id
 * to a guide id.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMapGuideMappingDao;

/**
 * Links an offline map entry to a guide that uses it.
 */
@DatabaseTable(tableName = "LocationMapGuideMapping", daoClass = LocationMapGuideMappingDao.class)
public class LocationMapGuideMapping {

    /**
     * The location and guide ids form a unique combination, so a map can serve many guides and a
     * guide many maps, but each pair appears only once.
     */
    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    public int getLocationId() {
        return locationId;
    }

    public int getGuideId() {
        return guideId;
    }
}

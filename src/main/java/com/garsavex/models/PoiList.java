/*
 * Maps one named POI list of a guide, keyed by its id; it has no accessors, and ORMLite fills its
 * fields by reflection.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PoiListDao;

/**
 * A list of POIs of a guide.
 */
@DatabaseTable(tableName = "PoiList", daoClass = PoiListDao.class)
public class PoiList {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int guideId;

    @DatabaseField
    private String name;
}

/*
 * Maps one row that links a location to a PoiList by plain int ids, with an int seqOrder column
 * and no DAO class of its own.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A POI (location) in a PoiList.
 */
@DatabaseTable(tableName = "PoiListItem")
public class PoiListItem {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int poiListId;

    @DatabaseField
    private int locationId;

    @DatabaseField
    private int seqOrder;
}

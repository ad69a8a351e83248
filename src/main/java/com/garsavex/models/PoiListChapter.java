/*
 * Maps one named chapter row, keyed by its id and tied to its PoiList through the plain int
 * poiListId rather than an ORMLite foreign field.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PoiListChapterDao;

/**
 * A chapter of a PoiList.
 */
@DatabaseTable(tableName = "PoiListChapter", daoClass = PoiListChapterDao.class)
public class PoiListChapter {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int poiListId;

    @DatabaseField
    private String name;
}

/*
 * ORMLite maps each row of table CategoryLocationMapping to this class through
 * CategoryLocationMappingDao and sets these private fields directly.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.CategoryLocationMappingDao;

/**
 * Places a location (childViewId) into the chapter tree of a guide. ViewServerSideChapter is built
 * from these rows.
 */
@DatabaseTable(tableName = "CategoryLocationMapping", daoClass = CategoryLocationMappingDao.class)
public class CategoryLocationMapping {

    /**
     * Column names for queries; they must stay equal to the columnName values below, while fields
     * without a columnName use the field name as column name.
     */
    public static final String COLUMN_CHILD_VIEW_ID = "childViewId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LANGUAGE = "language";

    @DatabaseField
    private int ancestorViewId;

    /**
     * parentViewId, currentViewId, childViewId, guideId, tripId and language together form one
     * unique combination, so a second row with the same six values is rejected by the database;
     * the other fields are not part of it.
     */
    @DatabaseField(uniqueCombo = true)
    private int parentViewId;

    @DatabaseField(uniqueCombo = true)
    private int currentViewId;

    @DatabaseField(columnName = COLUMN_CHILD_VIEW_ID, uniqueCombo = true)
    private int childViewId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language language;

    @DatabaseField
    private int listTypeId;

    @DatabaseField
    private int count;

    @DatabaseField
    private int seqOrder;

    @DatabaseField
    private int iconId;

    @DatabaseField
    private String commonName;
}

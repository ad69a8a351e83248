/*
 * Maps one row of the LocationLanguage table to location texts. It has getters only, and ORMLite
 * fills its rows. The location, guide, trip and language columns form a unique combination, so
 * each location has at most one text row per guide, trip and language, and inserting a second such
 * row violates the constraint.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.TextsDao;

import java.io.Serializable;

/**
 * The texts (name, teaser, description) of a location in one language.
 */
@DatabaseTable(tableName = "LocationLanguage", daoClass = TextsDao.class)
public class Texts implements Serializable {

    private static final long serialVersionUID = 4410528829214006387L;

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CATEGORY_SUB_NAME = "categorySubName";
    /**
     * This column name is all lower case, unlike the other camelCase columns, and queries must use
     * this exact spelling.
     */
    public static final String COLUMN_AUTHOR_ID = "authorid";
    public static final String COLUMN_TEASER = "teaser";
    public static final String COLUMN_DESCRIPTION = "description";

    /**
     * This is the first of the four uniqueCombo columns; changing any of their annotations changes
     * the uniqueness rule.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_ID, uniqueCombo = true)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language language;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_CATEGORY_SUB_NAME)
    private String categorySubName;

    @DatabaseField(columnName = COLUMN_AUTHOR_ID)
    private int authorId;

    @DatabaseField(columnName = COLUMN_TEASER)
    private String teaser;

    @DatabaseField(columnName = COLUMN_DESCRIPTION)
    private String description;

    public String getName() {
        return name;
    }

    public Language getLanguage() {
        return language;
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getDescription() {
        return description;
    }

    public int getAuthorId() {
        return authorId;
    }

    public int getGuideId() {
        return guideId;
    }
}

/*
 * Maps one row of the GuideMetaData table, a string value stored under a key for one guide, trip
 * and language. Loaders such as Guide.getCountryCode read the value by these keys through
 * GuideMetaDataDao.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.GuideMetaDataDao;

/**
 * A key/value pair of a guide in one language, e.g. "guide_name" or the preview restriction
 * settings.
 */
@DatabaseTable(tableName = "GuideMetaData", daoClass = GuideMetaDataDao.class)
public class GuideMetaData {

    /**
     * guideId, tripId, language and key together form a unique combination. For example, guide 42,
     * trip 0, "en" and "country_code" can hold only one row.
     */
    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField(uniqueCombo = true)
    private String key;

    /**
     * Not part of the unique key. Values are plain strings, so callers parse any numbers or flags
     * themselves.
     */
    @DatabaseField
    private String value;

    /**
     * ORMLite needs a no-argument constructor to build an instance for each row.
     */
    public GuideMetaData() {
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

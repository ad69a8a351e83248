/*
 * Maps a row of the LocationTypeGroup table, the name of one location type group in one language.
 * The group id converts to LocationTypeGroupLabel, and LocationType refers to groups through
 * locationTypeGroupId. Unlike LocationType, equals and hashCode include the name.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationTypeGroupDao;

@DatabaseTable(daoClass = LocationTypeGroupDao.class, tableName ="LocationTypeGroup")
public class LocationTypeGroup {

    public final static String COLUMN_LOCATION_TYPE_GROUP_ID    = "locationTypeGroupId";
    public final static String COLUMN_LANGUAGE                  = "language";
    public final static String COLUMN_LOCATION_NAME             = "name";

    /**
     * locationTypeGroupId and language form one combined unique constraint, giving at most one
     * name per group and language.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_GROUP_ID, uniqueCombo = true)
    private int locationTypeGroupId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language language;

    @DatabaseField(columnName = COLUMN_LOCATION_NAME)
    private String name;

    public int getLocationTypeGroupId() {
        return locationTypeGroupId;
    }

    public void setLocationTypeGroupId(int typeGroupId) {
        this.locationTypeGroupId = typeGroupId;
    }

    public LocationTypeGroupLabel getLocationTypeGroupLabel() {
        return LocationTypeGroupLabel.fromId(locationTypeGroupId);
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "LocationTypeGroup{" +
                "locationTypeGroupId=" + locationTypeGroupId +
                ", language=" + language +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocationTypeGroup that = (LocationTypeGroup) o;

        if (locationTypeGroupId != that.locationTypeGroupId) {
            return false;
        }
        if (language != that.language) {
            return false;
        }
        // Name takes part in equality here, and name.equals requires this object's name to be
        // non-null.
        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so both language and name must be set before
        // hashing.
        int result = locationTypeGroupId;
        result = 31 * result + language.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }
}

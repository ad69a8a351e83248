/*
 * Maps a row of the LocationType table, the name of one location type in one language, together
 * with the group that type belongs to. The label getters convert the stored type and group ids
 * into the same LocationTypeLabel and LocationTypeGroupLabel enums that Location derives from its
 * own category ids. equals and hashCode identify a row by type id, group id and language, not by
 * name.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationTypeDao;

/**
 * Place type class, which reflects place types that can be recognized and referenced by the user.
 * Each place type comes in a specific language.
 */

@DatabaseTable(daoClass = LocationTypeDao.class, tableName ="LocationType")
public class LocationType {

    public final static String COLUMN_LOCATION_TYPE_ID          = "locationTypeId";
    public final static String COLUMN_LOCATION_TYPE_GROUP_ID    = "locationTypeGroupId";
    public final static String COLUMN_LANGUAGE                  = "language";
    public final static String COLUMN_LOCATION_NAME             = "name";

    /**
     * locationTypeId and language form one combined unique constraint, so each type has at most
     * one name per language.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_ID, uniqueCombo = true)
    private int locationTypeId;

    /**
     * the group that this type is belonging to
     */
    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_GROUP_ID)
    private int locationTypeGroupId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language language;

    @DatabaseField(columnName = COLUMN_LOCATION_NAME)
    private String name;

    public int getLocationTypeId() {
        return locationTypeId;
    }

    public void setLocationTypeId(int typeId) {
        this.locationTypeId = typeId;
    }

    public LocationTypeLabel getLocationTypeLabel() {
        // Location uses the same conversion for its categorySubId, so both sides share one id
        // scheme.
        return LocationTypeLabel.fromId(locationTypeId);
    }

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
        return "LocationType{" +
                "locationTypeId=" + locationTypeId +
                ", locationTypeGroupId=" + locationTypeGroupId +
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

        LocationType that = (LocationType) o;

        // The name is left out of equality, so two rows with the same ids and language but
        // different names compare equal.
        if (locationTypeId != that.locationTypeId) {
            return false;
        }
        if (locationTypeGroupId != that.locationTypeGroupId) {
            return false;
        }
        if (language != that.language) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = locationTypeId;
        result = 31 * result + locationTypeGroupId;
        // language.hashCode() requires language to be set, although equals itself compares
        // languages by reference and accepts null.
        result = 31 * result + language.hashCode();
        return result;
    }
}

/*
 * Maps one typed, string-valued setting of a place list to the PlaceListData table, linked to its
 * list by a foreign key on the list's UUID. The constructor stores the type as its int id and
 * getType maps the id back, so rows whose ids the enum lacks still load and report UNKNOWN. Like
 * PlaceList, a new row starts with a modified time of now and a false deleted flag.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;

/**
 * A typed value of a PlaceList, e.g. the trip start date. The pair (placeListId,
 * placeListDataTypeId) identifies a row.
 */
@DatabaseTable(tableName = "PlaceListData", daoClass = PlaceListDataDao.class)
public class PlaceListData implements Serializable {

    private static final long serialVersionUID = -2248447766329474015L;

    public static final String COLUMN_PLACE_LIST_DATA_TYPE_ID = "placeListDataTypeId";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_IS_DELETED = "isDeleted";

    //region DB Columns
    @DatabaseField(columnName = PlaceList.COLUMN_PLACE_LIST_ID, canBeNull = false, foreign = true)
    private PlaceList mPlaceList;

    @DatabaseField(columnName = COLUMN_PLACE_LIST_DATA_TYPE_ID)
    private int mTypeId;

    /**
     * Kept as text whatever the type, so a value such as the trip start date has to be converted
     * before it can be used as a date.
     */
    @DatabaseField(columnName = COLUMN_VALUE)
    private String mValue;

    /**
     * Time of the last local change; null once the change has been synced.
     */
    @DatabaseField(columnName = COLUMN_MODIFIED, persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    @DatabaseField(columnName = COLUMN_IS_DELETED, canBeNull = false, defaultValue = "0")
    private boolean mDeleted;
    //endregion

    public PlaceListData() {
    }

    public PlaceListData(PlaceList placeList, PlaceListDataType type, String value) {
        mPlaceList = placeList;
        // A null type throws NullPointerException here; passing UNKNOWN stores -1.
        mTypeId = type.id;
        mValue = value;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public PlaceListDataType getType() {
        // For example, a stored 2 matches no constant and returns UNKNOWN.
        return PlaceListDataType.valueOf(mTypeId);
    }

    public String getValue() {
        return mValue;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    @Override
    public String toString() {
        // Prints only the list's UUID rather than the whole PlaceList, and prints null when no
        // list is set, so a row without a list does not throw here.
        return "PlaceListData{" +
            "mPlaceList=" + (mPlaceList != null ? mPlaceList.getPlaceListId() : null) +
            ", mTypeId=" + mTypeId +
            ", mValue='" + mValue + '\'' +
            ", mDeleted=" + mDeleted +
            '}';
    }
}

/*
 * Maps one user place list row of the PlaceList table for ORMLite, with public column name
 * constants for use in queries. ORMLite generates the UUID id on insert when it is unset, and
 * allowGeneratedIdInsert keeps an id that is already set. A new instance starts as a standard
 * list, not deleted, with its modified time set to now, so it counts as an unsynced local change.
 * Deletion is recorded in the isDeleted flag.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A user's list of places (a trip, or the "my pins" list) in a guide. Identity is its UUID.
 */
@DatabaseTable(tableName = "PlaceList", daoClass = PlaceListDao.class)
public class PlaceList implements Serializable {

    private static final long serialVersionUID = 3365123006520771423L;

    public static final String COLUMN_PLACE_LIST_ID = "placeListId";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_LANGUAGE = "language";

    //region DB Columns
    @DatabaseField(
        generatedId = true,
        columnName = COLUMN_PLACE_LIST_ID,
        canBeNull = false,
        allowGeneratedIdInsert = true,
        dataType = DataType.UUID
    )
    private UUID mPlaceListId;

    @DatabaseField(columnName = COLUMN_USER_ID)
    private long mUserId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int mGuideId;

    /**
     * Starts as the standard list type id; setType and setTypeId overwrite it, and isMyPinsList
     * compares against it.
     */
    @DatabaseField(columnName = COLUMN_TYPE_ID, canBeNull = false)
    private int mTypeId = PlaceListType.STANDARD_LIST.getId();

    @DatabaseField(columnName = COLUMN_SEQUENCE)
    private int mSequence;

    /**
     * The defaultValue of 0 gives the column a not-deleted default, which matches the field's
     * initial false.
     */
    @DatabaseField(columnName = COLUMN_IS_DELETED, canBeNull = false, defaultValue = "0")
    private boolean mDeleted;

    /**
     * Time of the last local change; null once the change has been synced.
     */
    @DatabaseField(columnName = COLUMN_MODIFIED, persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    @DatabaseField(columnName = COLUMN_NAME)
    private String mName;

    @DatabaseField(columnName = COLUMN_COLOR)
    private int mColor;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language mLanguage;
    //endregion

    public PlaceList() {
    }

    public UUID getPlaceListId() {
        return mPlaceListId;
    }

    public void setPlaceListId(UUID placeListId) {
        mPlaceListId = placeListId;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public void setGuideId(int guideId) {
        mGuideId = guideId;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public void setTypeId(int typeId) {
        mTypeId = typeId;
    }

    /**
     * Stores only the type's id, so getTypeId returns an int; passing a null type throws
     * NullPointerException.
     */
    public void setType(PlaceListType type) {
        mTypeId = type.getId();
    }

    /**
     * True only when the stored id equals MY_PINS_LIST's id; every other value, including ids the
     * enum lacks, returns false.
     */
    public boolean isMyPinsList() {
        return mTypeId == PlaceListType.MY_PINS_LIST.getId();
    }

    public int getSequence() {
        return mSequence;
    }

    public void setSequence(int sequence) {
        mSequence = sequence;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    //region equals, hashCode and toString
    /**
     * Equality uses only the id, so the id must be set before comparing or hashing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof rather than getClass lets an instance of a subclass equal a PlaceList
        // that has the same id.
        if (!(o instanceof PlaceList)) return false;
        // Compares the UUIDs by value. A null id on this object throws NullPointerException, while
        // a null id only on the other object gives false.
        return mPlaceListId.equals(((PlaceList) o).mPlaceListId);
    }

    @Override
    public int hashCode() {
        // If the id changes while the list is in a HashSet or is a HashMap key, it stays in its
        // old bucket, so set the id before adding the list.
        return mPlaceListId.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out the modified date, color and language.
        return "PlaceList{" +
            "mPlaceListId=" + mPlaceListId +
            ", mUserId=" + mUserId +
            ", mGuideId=" + mGuideId +
            ", mTypeId=" + mTypeId +
            ", mSequence=" + mSequence +
            ", mDeleted=" + mDeleted +
            ", mName='" + mName + '\'' +
            '}';
    }
    //endregion
}

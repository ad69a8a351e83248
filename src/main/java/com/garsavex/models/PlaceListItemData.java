/*
 * Stores one typed string value that belongs to a PlaceListItem, in its own table, linked back to
 * the parent through the parent's id column. The type is stored as an int id and turned into a
 * PlaceListItemDataType enum on first use, then kept in an unpersisted field. PlaceListItem loads
 * these rows eagerly, picks one by type while skipping rows flagged deleted, and parses the string
 * into Integer, Boolean, Double or UUID on request.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "PlaceListItemData",
    daoClass = PlaceListItemDataDao.class
)
public class PlaceListItemData implements Serializable {
    /**
     * Must equal the name of the mPlaceListItem field, because ORMLite matches PlaceListItem's
     * foreign collection to this class by that field name.
     */
    public static final String FOREIGN_FIELD_NAME_PLACE_LIST_ITEM = "mPlaceListItem";
    public static final String COLUMN_PLACE_LIST_ITEM_DATA_ID = "placeListItemDataId";
    public static final String COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID = "placeListItemDataTypeId";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_IS_DELETED = "isDeleted";

    //region DB Columns
    @DatabaseField(
        generatedId = true,
        columnName = COLUMN_PLACE_LIST_ITEM_DATA_ID,
        canBeNull = false,
        allowGeneratedIdInsert = true,
        dataType = DataType.UUID
    )
    private UUID mPlaceListItemDataId;

    /**
     * The foreign column reuses PlaceListItem's id column name; with foreignAutoRefresh, ORMLite
     * loads the whole parent when this row is read instead of only its id.
     */
    @DatabaseField(
        columnName = PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID,
        foreign = true,
        foreignAutoRefresh = true
    )
    private PlaceListItem mPlaceListItem;

    /**
     * Always stored as text whatever the type, so a value such as "1.5" is read back by
     * PlaceListItem as a Double.
     */
    @DatabaseField(columnName = COLUMN_VALUE,
        canBeNull = false)
    private String mValue;

    @DatabaseField(columnName = COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID)
    private int mPlaceListItemDataTypeId;

    /**
     * Not a column: a cache of the enum for mPlaceListItemDataTypeId, filled by getType or the
     * type setters.
     */
    private PlaceListItemDataType mPlaceListItemDataType;

    @DatabaseField(columnName = COLUMN_MODIFIED,
        canBeNull = false,
        persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    /**
     * Soft-delete flag; PlaceListItem.getData passes over rows with it set unless withDeleted is
     * true.
     */
    @DatabaseField(columnName = COLUMN_IS_DELETED, canBeNull = false, defaultValue = "0")
    private boolean mDeleted;
    //endregion DB Columns

    public PlaceListItemData() {
    }

    /**
     * dataType must not be null because its id is read at once; the row id stays null until
     * ORMLite generates it on insert.
     */
    public PlaceListItemData(PlaceListItem placeListItem, PlaceListItemDataType dataType, String value) {
        mPlaceListItem = placeListItem;
        mPlaceListItemDataType = dataType;
        mPlaceListItemDataTypeId = mPlaceListItemDataType.getId();
        mValue = value;
    }

    //region Getters and setters
    public UUID getPlaceListItemDataId() {
        return mPlaceListItemDataId;
    }

    public void setPlaceListItemDataId(UUID placeListItemDataId) {
        this.mPlaceListItemDataId = placeListItemDataId;
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public void setPlaceListItem(PlaceListItem placeListItem) {
        this.mPlaceListItem = placeListItem;
    }

    /**
     * Only the stored id changes here; an enum already cached by getType is kept as it is.
     */
    public void setPlaceListItemDataTypeId(int placeListItemDataTypeId) {
        mPlaceListItemDataTypeId = placeListItemDataTypeId;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    /**
     * Resolved on first use: id 2 gives LATITUDE, while an id with no matching constant, such as
     * 42, gives UNKNOWN, and that result is cached.
     */
    public PlaceListItemDataType getType() {
        if (mPlaceListItemDataType == null) {
            mPlaceListItemDataType = PlaceListItemDataType.valueOf(mPlaceListItemDataTypeId);
        }

        return mPlaceListItemDataType;
    }

    public void setType(PlaceListItemDataType type) {
        mPlaceListItemDataType = type;
        mPlaceListItemDataTypeId = type.getId();
    }

    public void setTypeId(int typeId) {
        mPlaceListItemDataTypeId = typeId;
        mPlaceListItemDataType = PlaceListItemDataType.valueOf(typeId);
    }

    public int getTypeId() {
        return mPlaceListItemDataTypeId;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }
    //endregion

    //region equals, hashCode and toString
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        com.garsavex.models.PlaceListItemData that = (com.garsavex.models.PlaceListItemData) o;

        // Identity is the generated id alone, so two objects for the same row are equal whatever
        // their values; when this object's id is null, comparing with another object throws
        // NullPointerException.
        return mPlaceListItemDataId.equals(that.mPlaceListItemDataId);
    }

    @Override public int hashCode() {
        return mPlaceListItemDataId.hashCode();
    }

    @Override public String toString() {
        return "PlaceListItemData{" +
            "mPlaceListItemDataId=" + mPlaceListItemDataId +
            ", mPlaceListItem=" + mPlaceListItem +
            ", mValue='" + mValue + '\'' +
            ", mPlaceListItemDataTypeId=" + mPlaceListItemDataTypeId +
            ", mPlaceListItemDataType=" + mPlaceListItemDataType +
            ", mModifiedDate=" + mModifiedDate +
            ", mDeleted=" + mDeleted +
            '}';
    }
    //endregion
}

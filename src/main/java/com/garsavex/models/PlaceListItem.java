package com.garsavex.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * ORM-mapped list entry whose identity is its UUID. Its typed values (name, coordinates and so on)
 * live as separate PlaceListItemData rows in mItemsData, not as columns here.
 */
@DatabaseTable(
    tableName = "PlaceListItem",
    daoClass = PlaceListItemDao.class
)
public class PlaceListItem implements Serializable {
    private static final long serialVersionUID = -370241939891448324L;

    public static final String FOREIGN_COLLECTION_FIELD_NAME_PLACE_LIST_ITEM_DATA = "mItemsData";
    public static final String COLUMN_PLACE_LIST_ITEM_ID = "placeListItemId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_IS_DELETED = "isDeleted";

    /**
     * Transient, so it is neither stored nor serialized. It is built once in getAndroidLocation
     * and does not follow later coordinate changes.
     */
    private transient android.location.Location mAndroidLocation;

    //region DB Columns
    @DatabaseField(
        generatedId = true,
        columnName = COLUMN_PLACE_LIST_ITEM_ID,
        canBeNull = false,
        allowGeneratedIdInsert = true,
        dataType = DataType.UUID
    )
    private UUID mPlaceListItemId;

    @DatabaseField(
        columnName = COLUMN_TYPE_ID,
        canBeNull = false
    )
    private int mTypeId;

    /**
     * Not a column. It caches the type resolved from mTypeId and is filled lazily by getType,
     * because the ORM sets only mTypeId. setType and setTypeId keep both fields in step.
     */
    private PlaceListItemType mType;

    @DatabaseField(
        columnName = COLUMN_MODIFIED,
        canBeNull = false,
        persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    @DatabaseField(
        columnName = COLUMN_IS_DELETED,
        canBeNull = false,
        defaultValue = "0"
    )
    private boolean mDeleted;
    //endregion

    //region Foreign Collections
    @ForeignCollectionField(eager = true, foreignFieldName = "mPlaceListItem")
    private ForeignCollection<PlaceListItemData> mItemsData;
    //endregion

    //region Getters and setters
    public UUID getPlaceListItemId() {
        return mPlaceListItemId;
    }

    public void setPlaceListItemId(UUID mPlaceListItemId) {
        this.mPlaceListItemId = mPlaceListItemId;
    }

    /**
     * An unknown stored id resolves to whatever PlaceListItemType.valueOf returns for it, and that
     * result is then cached.
     */
    public PlaceListItemType getType() {
        if (mType == null) {
            mType = PlaceListItemType.valueOf(mTypeId);
        }
        return mType;
    }

    /**
     * type must be non-null, since its id is read right away.
     */
    public void setType(PlaceListItemType type) {
        mType = type;
        mTypeId = type.getId();
    }

    public void setTypeId(int typeId) {
        mTypeId = typeId;
        mType = PlaceListItemType.valueOf(mTypeId);
    }

    public int getTypeId() {
        return mTypeId;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public ForeignCollection<PlaceListItemData> getItemsData() {
        return mItemsData;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    /**
     * Get a data value as Integer
     *
     * @param type The type of the data to get
     * @return Integer or null if either there is no valid data of the given type found or it cannot be parsed as Integer
     */
    public Integer getIntData(PlaceListItemDataType type) {
        Integer result = null;
        String dataValue = getStringData(type);
        if (dataValue != null) {
            try {
                // Text that is not an integer yields null, e.g. "12.5" or "abc".
                result = Integer.valueOf(dataValue);
            } catch (NumberFormatException e) {
                // Intentionally ignored
            }
        }
        return result;
    }

    /**
     * Get a data value as Boolean
     *
     * @param type The type of the data to get
     * @return Boolean or null if either there is no valid data of the given type found
     */
    public Boolean getBoolData(PlaceListItemDataType type) {
        Boolean result;
        String dataValue = getStringData(type);
        if (dataValue == null) {
            result = null;
        } else if (dataValue.equalsIgnoreCase("1")) {
            result = Boolean.TRUE;
        } else if (dataValue.equalsIgnoreCase("0")) {
            result = Boolean.FALSE;
        } else {
            // Only "true", in any case, gives TRUE; anything else, e.g. "yes", gives FALSE.
            result = Boolean.valueOf(dataValue);
        }
        return result;
    }

    /**
     * Get a data value and return it as Double
     *
     * @param type The type of the data to get
     * @return Double or null if either there is no valid data of the given type found
     */
    public Double getDoubleData(PlaceListItemDataType type) {
        Double result;
        String dataValue = getStringData(type);
        if (dataValue == null) {
            result = null;
        } else {
            // Unlike getIntData, text that is not a number throws NumberFormatException here.
            result = Double.valueOf(dataValue);
        }
        return result;
    }

    /**
     * Get a data value as string
     *
     * @param type The type of the data to get
     * @return The value as string or null if either there is no valid data of the given type found
     */
    public String getStringData(PlaceListItemDataType type) {
        PlaceListItemData data = getData(type, false);
        return data == null ? null : data.getValue();
    }

    /**
     * Get a data value as UUID
     *
     * @param type The type of the data to get
     * @return The value as UUID or null if either there is no valid data of the given type found
     */
    public UUID getUuidData(PlaceListItemDataType type) {
        PlaceListItemData data = getData(type, false);
        // A stored value that is not UUID text makes UUID.fromString throw
        // IllegalArgumentException.
        return data == null ? null : UUID.fromString(data.getValue());
    }

    /**
     * Returns the first row of the given type in collection order, skipping soft-deleted rows
     * unless withDeleted is set. Returns null when the collection is not loaded.
     */
    public PlaceListItemData getData(final PlaceListItemDataType type, boolean withDeleted) {
        if (mItemsData != null) {
            for (PlaceListItemData data : mItemsData) {
                if (data.getType() == type && (withDeleted || !data.isDeleted())) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Requires mItemsData to be loaded. Deleted rows also match, only the first match is changed,
     * and no row is ever added.
     */
    public void setDataValue(String value, PlaceListItemDataType type) throws IllegalArgumentException {
        for (PlaceListItemData data : mItemsData) {
            if (data.getType() == type) {
                data.setValue(value);
                return;
            }
        }
        throw new IllegalArgumentException(
            "No data of type " + type + " found, no change will be made!");
    }
    //endregion

    public boolean isSeparator() {
        return getType() == PlaceListItemType.SEPARATOR;
    }

    public boolean isCustomPin() {
        return getType() == PlaceListItemType.PIN;
    }

    public boolean isLocation() {
        return getType() == PlaceListItemType.GARSAVEX_LOCATION;
    }

    public boolean isUnknownType() {
        return getType() == PlaceListItemType.UNKNOWN;
    }

    /**
     * Check whether the PlaceListItem has valid coordinates.
     *
     * @return true if the item has non zero lat/long, false otherwise
     */
    public boolean hasValidCoordinates() {
        Double latitude = getDoubleData(PlaceListItemDataType.LATITUDE);
        Double longitude = getDoubleData(PlaceListItemDataType.LONGITUDE);
        // Coordinates of exactly 0/0 count as missing: 0.0/0.0 gives false, while 0.0/10.5 gives
        // true.
        return latitude != null && longitude != null && !(latitude == 0 && longitude == 0);
    }

    //region equals, hashCode and toString
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof com.garsavex.models.PlaceListItem)) return false;

        com.garsavex.models.PlaceListItem that = (com.garsavex.models.PlaceListItem) o;
        // Equality uses only the id, so the id must be set before comparing or hashing.
        return mPlaceListItemId.equals(that.mPlaceListItemId);
    }

    public android.location.Location getAndroidLocation() {
        // Needs both LATITUDE and LONGITUDE data. A missing value is null and fails when unboxed
        // into the setters.
        if (mAndroidLocation == null) {
            mAndroidLocation = new android.location.Location("garsavex");
            mAndroidLocation.setLatitude(getDoubleData(PlaceListItemDataType.LATITUDE));
            mAndroidLocation.setLongitude(getDoubleData(PlaceListItemDataType.LONGITUDE));
        }

        return mAndroidLocation;
    }

    @Override public int hashCode() {
        return mPlaceListItemId.hashCode();
    }

    @Override public String toString() {
        return "PlaceListItem{" +
            "mPlaceListItemId=" + mPlaceListItemId +
            ", mTypeId=" + mTypeId +
            ", mType=" + mType +
            ", mModifiedDate=" + mModifiedDate +
            ", mDeleted=" + mDeleted +
            ", name=" + getStringData(PlaceListItemDataType.NAME) +
            '}';
    }
    //endregion
}

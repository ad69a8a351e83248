/*
 * Stores the link between a PlaceList and a PlaceListItem as its own row, carrying a sequence
 * number, a soft-delete flag and a modification time. Both links are required columns holding the
 * ids of the linked rows. The two link setters let a caller swap in a fresher in-memory copy of
 * the same entity but reject any copy whose id differs, so a mapping cannot be moved to another
 * list or item and a new mapping has to be created instead.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(
    tableName = "PlaceListToPlaceListItem",
    daoClass = PlaceListToPlaceListItemDao.class)
public class PlaceListToPlaceListItem implements Serializable {
    /**
     * Same column name as PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, so this foreign column matches
     * the item table's key column by name.
     */
    public static final String COLUMN_PLACELISTITEM_ID = "placeListItemId";
    public static final String COLUMN_PLACELIST_ID = "placeListId";
    public static final String COLUMN_PLACELIST_TO_PLACELISTITEM_ID = "placeListToPlaceListItemId";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_MODIFIED = "modified";

    private static final long serialVersionUID = -5532544482879819240L;

    //region DB Columns
    @DatabaseField(
        generatedId = true,
        columnName = COLUMN_PLACELIST_TO_PLACELISTITEM_ID,
        canBeNull = false,
        allowGeneratedIdInsert = true,
        dataType = DataType.UUID
    )
    private UUID mPlaceListToPlaceListItemId;

    /**
     * Without foreignAutoRefresh, a mapping read from the database holds a PlaceList with only its
     * id filled in.
     */
    @DatabaseField(
        columnName = COLUMN_PLACELIST_ID,
        canBeNull = false,
        foreign = true)
    private PlaceList mPlaceList;

    @DatabaseField(
        columnName = COLUMN_PLACELISTITEM_ID,
        canBeNull = false,
        foreign = true)
    private PlaceListItem mPlaceListItem;

    /**
     * Nullable in the schema but an int here, so it reads as 0 until setSequence is called.
     */
    @DatabaseField(columnName = COLUMN_SEQUENCE)
    private int mSequence;

    @DatabaseField(columnName = COLUMN_IS_DELETED,
        canBeNull = false,
        defaultValue = "0"
    )
    private boolean mDeleted;

    @DatabaseField(
        columnName = COLUMN_MODIFIED,
        canBeNull = false,
        persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();
    //endregion


    public PlaceListToPlaceListItem() {
    }

    /**
     * Leaves the id null for ORMLite to generate on insert, with sequence 0 and the row not
     * deleted.
     */
    public PlaceListToPlaceListItem(PlaceList placelist, PlaceListItem item) {
        this.mPlaceList = placelist;
        this.mPlaceListItem = item;
    }

    public UUID getPlaceListToPlaceListItemId() {
        return mPlaceListToPlaceListItemId;
    }

    public void setPlaceListToPlaceListItemId(UUID placeListToPlaceListItemId) {
        this.mPlaceListToPlaceListItemId = placeListToPlaceListItemId;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }

    /**
     * Sets the placelist. Use this, if the placelist has already been created in memory and changed, and you want to keep the mapping up-to-date.
     *
     * @param placeList
     */
    public void setPlaceList(PlaceList placeList) {
        // When no list is set yet, any list is accepted. Otherwise the ids are compared: with a
        // current list of id A, a new copy with id A replaces it and one with id B throws
        // IllegalArgumentException.
        if (mPlaceList != null && !mPlaceList.getPlaceListId().equals(placeList.getPlaceListId()))
            throw new IllegalArgumentException(
                "You CANNOT change to which PlaceList a mapping belongs! Create a new mapping instead. " +
                    "This method should only be used to update the mapping with a newer state of the SAME PlaceList.");

        this.mPlaceList = placeList;
    }

    /**
     * Sets the placeListItem. Use this, if the placeListItem has already been created in memory and changed, and you want to keep the mapping up-to-date.
     *
     * @param placeListItem
     */
    public void setPlaceListItem(PlaceListItem placeListItem) {
        // Same rule as setPlaceList, comparing PlaceListItem UUIDs; passing null while an item is
        // already set fails at the id lookup with a NullPointerException.
        if (mPlaceListItem != null && !mPlaceListItem.getPlaceListItemId().equals(placeListItem.getPlaceListItemId()))
            throw new IllegalArgumentException(
                "You CANNOT change to which PlaceListItem a mapping belongs! Create a new mapping instead. " +
                    "This method should only be used to update the mapping with a newer state of the SAME PlaceListItem.");

        this.mPlaceListItem = placeListItem;
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public int getSequence() {
        return mSequence;
    }

    public void setSequence(int sequence) {
        this.mSequence = sequence;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    @Override
    public String toString() {
        // Prints only this row's own fields, leaving out the linked list and item.
        return "PlaceListToPlaceListItem{" +
            "mPlaceListToPlaceListItemId=" + mPlaceListToPlaceListItemId +
            ", mSequence=" + mSequence +
            ", mDeleted=" + mDeleted +
            ", mModifiedDate=" + mModifiedDate +
            '}';
    }

    //region equals and hashCode
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        com.garsavex.models.PlaceListToPlaceListItem that = (com.garsavex.models.PlaceListToPlaceListItem) o;

        // Equality and hashCode use only the mapping's generated id; both throw
        // NullPointerException while this object's id is still null.
        return mPlaceListToPlaceListItemId.equals(that.mPlaceListToPlaceListItemId);
    }

    @Override
    public int hashCode() {
        return mPlaceListToPlaceListItemId.hashCode();
    }
    //endregion
}

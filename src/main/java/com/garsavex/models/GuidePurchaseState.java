/*
 * Maps one row of the GuidePurchaseStates table, the purchase state of one guide for one trip and
 * language, kept as a plain mutable holder with getters and setters. The nested PurchaseState enum
 * is stored as an integer. Four dates are persisted through DateLongSecondsType. isFree and
 * getProductType read the state along two separate axes: free versus paid, and MINI versus PREMIUM
 * product. The state must be set before getProductType is called.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;

/**
 * Describes a state of purchase state of a guide for the user.
 */
@DatabaseTable(daoClass = GuidePurchaseStateDao.class, tableName = "GuidePurchaseStates")
public class GuidePurchaseState implements Serializable {

    private static final long serialVersionUID = 8319592781409207619L;

    /**
     * Column names are shared between the field annotations below and any query code that filters
     * on these columns.
     */
    public static final String COLUMN_TRIP_ID               = "tripId";
    public static final String COLUMN_GUIDE_ID              = "guideId";
    public static final String COLUMN_LANGUAGE              = "language";
    public static final String COLUMN_PURCHASE_STATE        = "state";
    public static final String COLUMN_TIMESTAMP_GUIDE       = "timestampGuide";
    public static final String COLUMN_TIMESTAMP_PHOTOS      = "timestampPhotos";
    public static final String COLUMN_TIMESTAMP_MAP         = "timestampMap";
    public static final String COLUMN_TIMESTAMP_NODE_INDEX  = "timestampNodeIndex";

    /**
     * Stored through ENUM_INTEGER, so the declaration order of these constants defines the numbers
     * kept in the database; reordering or inserting constants changes what existing rows mean.
     */
    public enum PurchaseState {
        PREVIEW,
        PREMIUM,
        BASIC_FREE,
        BASIC_PAID;

        @Override
        public String toString() {
            // Gives the ordinal as text, for example BASIC_FREE yields "2" and PREVIEW yields "0".
            return Integer.toString(ordinal());
        }
    }

    /**
     * guideId, tripId and language form one combined unique constraint, so there is at most one
     * row per guide, trip and language, while one guide may have rows in several languages.
     */
    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language language;

    @DatabaseField(columnName = COLUMN_PURCHASE_STATE, dataType = DataType.ENUM_INTEGER)
    private PurchaseState state;

    /**
     * All four timestamps use the DateLongSecondsType persister instead of ORMLite's default Date
     * mapping.
     */
    @DatabaseField(columnName = COLUMN_TIMESTAMP_GUIDE, persisterClass = DateLongSecondsType.class)
    private Date timestampGuide;

    /**
     * The capitalised field names do not matter to the table, because the explicit columnName sets
     * the stored column to timestampPhotos and timestampMap.
     */
    @DatabaseField(columnName = COLUMN_TIMESTAMP_PHOTOS, persisterClass = DateLongSecondsType.class)
    private Date TimestampPhotos;

    @DatabaseField(columnName = COLUMN_TIMESTAMP_MAP, persisterClass = DateLongSecondsType.class)
    private Date TimestampMap;

    @DatabaseField(columnName = COLUMN_TIMESTAMP_NODE_INDEX, persisterClass = DateLongSecondsType.class)
    private Date timestampNodeIndex;

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int id) {
        this.guideId = id;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int id) {
        this.tripId = id;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    public void setState(PurchaseState state) {
        this.state = state;
    }

    public PurchaseState getState() {
        return state;
    }

    public Date getTimestampGuide() {
        return timestampGuide;
    }

    public Date getTimestampMap() {
        return TimestampMap;
    }

    public Date getTimestampPhotos() {
        return TimestampPhotos;
    }

    public Date getTimestampNodeIndex() {
        return timestampNodeIndex;
    }

    public void setTimestampGuide(Date timestampGuide) {
        this.timestampGuide = timestampGuide;
    }

    public void setTimestampMap(Date timestampMap) {
        this.TimestampMap = timestampMap;
    }

    public void setTimestampPhotos(Date timestampPhotos) {
        this.TimestampPhotos = timestampPhotos;
    }

    public void setTimestampNodeIndex(Date timestampNodeIndex) {
        this.timestampNodeIndex = timestampNodeIndex;
    }

    /**
     * Whether or not the guide's purchase state is free, i.e. not purchased.
     */
    public boolean isFree() {
        // Delegates to the static overload with the current state; an unset (null) state yields
        // false.
        return isFree(state);
    }

    /**
     * Whether or not the given purchase state is free, i.e. not purchased.
     */
    public static boolean isFree(PurchaseState purchaseState) {
        // PREVIEW and BASIC_FREE count as free, PREMIUM and BASIC_PAID as purchased; a null
        // argument matches neither comparison and returns false.
        return purchaseState == PurchaseState.BASIC_FREE || purchaseState == PurchaseState.PREVIEW;
    }

    /**
     * Returns the product type corresponding to the guide state: MINI for the basic states,
     * PREMIUM for preview and premium.
     */
    public GuideProductType getProductType() {
        GuideProductType productType;

        // Switching on a null state throws NullPointerException, so the state must be set first.
        // Free and product type cross: PREVIEW is free but maps to PREMIUM, and BASIC_PAID is paid
        // but maps to MINI.
        switch (state) {
            case BASIC_FREE:
            case BASIC_PAID:
                productType = GuideProductType.MINI;
                break;
            case PREVIEW:
            case PREMIUM:
                productType = GuideProductType.PREMIUM;
                break;
            default:
                // Reached only if a constant is added to PurchaseState without a matching case
                // here.
                throw new IllegalStateException("Unknown purchase state: " + state);
        }

        return productType;
    }

    @Override
    public String toString() {
        // The node index timestamp is printed under the label "street index".
        return "Guide ID = " + guideId + ", Trip ID = " + tripId + ", Language = " + language + ", State = " + state +
                ", Timestamp guide = " + timestampGuide + ", Timestamp photos = " + TimestampPhotos + ", " +
                "Timestamp map = " + TimestampMap + ", Timestamp street index = " + timestampNodeIndex;
    }

}

/*
 * Maps one row of the LocationFacts table, a single typed value of a location in one language.
 * getTypeEnum turns the stored numeric type id into a FactType, and isUserFacing uses the stored
 * type name to decide whether the fact is listed.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FactDao;

import java.io.Serializable;

/**
 * One fact (address, phone, price, ...) of a location in one language.
 */
@DatabaseTable(tableName = "LocationFacts", daoClass = FactDao.class)
public class Fact implements Serializable {

    /**
     * Kept fixed so that serialized Fact objects stay readable as long as the fields are
     * compatible.
     */
    private static final long serialVersionUID = -2920813624371508473L;

    /**
     * Public column names for the queries that select facts by guide, trip, language, location or
     * type.
     */
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_SEQ_ORDER = "seqOrder";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_AUTHOR_ID = "authorId";

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    /**
     * The position of the fact among the facts of its location.
     */
    @DatabaseField(columnName = COLUMN_SEQ_ORDER)
    private int seqOrder;

    /**
     * The display name of the fact type in the fact's language. Empty for facts that are not shown
     * to the user.
     */
    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;

    @DatabaseField(columnName = COLUMN_AUTHOR_ID)
    private int authorId;

    /**
     * ORMLite needs a no-argument constructor to build an instance for each row.
     */
    public Fact() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * Maps the raw id through FactType.fromId. An id with no matching constant, such as 99, gives
     * UNKNOWN, while getTypeId still returns 99.
     */
    public FactType getTypeEnum() {
        return FactType.fromId(typeId);
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setSeqOrder(int seqOrder) {
        this.seqOrder = seqOrder;
    }

    /**
     * Returns the display name stored in the type column, not the FactType constant.
     */
    public String getTypeName() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAuthorId() {
        return authorId;
    }

    /**
     * Facts without a type name (internal data such as image urls or sort keys) are not listed.
     */
    public boolean isUserFacing() {
        // A null or an empty type name both make the fact hidden.
        return type != null && !type.isEmpty();
    }

    @Override
    public String toString() {
        // Leaves out tripId, seqOrder, the type name and authorId.
        return "Fact{" +
                "locationId=" + locationId +
                ", guideId=" + guideId +
                ", language=" + language +
                ", typeId=" + typeId +
                ", value='" + value + '\'' +
                '}';
    }
}

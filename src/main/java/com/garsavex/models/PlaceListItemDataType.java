package com.garsavex.models;

/**
 * The ids are what gets stored in placeListItemDataTypeId, so changing one changes the meaning of
 * existing rows.
 */
public enum PlaceListItemDataType {
    UNKNOWN(-1),
    NAME(1),
    LATITUDE(2),
    LONGITUDE(3),
    GUIDE_ID(4),
    LOCATION_ID(5),
    PIN_TYPE_ID(6),
    NOTES(7),
    ADDRESS(8),
    LOCATION_TYPE_ID(9),
    HOME_BASE_ID(10),
    AUTO_GENERATED_DAY(11);

    private int mId;

    PlaceListItemDataType(int id) {
        mId = id;
    }

    /**
     * The unique ID of this PlaceListItemDataType
     *
     * @return The unique ID of this PlaceListItemDataType
     */
    public int getId() {
        return mId;
    }

    /**
     * Create a PlaceListItemDataType from an ID
     *
     * @param id the ID of the desired PlaceListItemDataType
     * @return The PlaceListItemDataType with the given ID, UNKNOWN if the ID is not found
     */
    public static PlaceListItemDataType valueOf(int id) {
        // Ids with no match map to UNKNOWN instead of throwing, e.g. 12 gives UNKNOWN.
        for (PlaceListItemDataType type : PlaceListItemDataType.values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return PlaceListItemDataType.UNKNOWN;
    }
}

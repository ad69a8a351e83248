package com.garsavex.models;

/**
 * Types of PlaceListData values. The ids are what placeListDataTypeId stores; id 2 was a former
 * type removed by the trip planner data migration.
 */
public enum PlaceListDataType {
    UNKNOWN(-1),
    TRIP_START_DATE(1);

    public final int id;

    PlaceListDataType(int id) {
        this.id = id;
    }

    /**
     * Ids with no match map to UNKNOWN.
     */
    public static PlaceListDataType valueOf(int id) {
        for (PlaceListDataType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

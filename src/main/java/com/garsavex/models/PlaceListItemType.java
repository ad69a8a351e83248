package com.garsavex.models;

/**
 * Types of place list items. The ids are what PlaceListItem.typeId stores.
 */
public enum PlaceListItemType {
    UNKNOWN(-1),
    GARSAVEX_LOCATION(1),
    PIN(2),
    SEPARATOR(3);

    private final int mId;

    PlaceListItemType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Ids with no match map to UNKNOWN.
     */
    public static PlaceListItemType valueOf(int id) {
        for (PlaceListItemType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

package com.garsavex.models;

/**
 * Types of place lists. The ids are what PlaceList.typeId stores.
 */
public enum PlaceListType {
    STANDARD_LIST(1),
    MY_PINS_LIST(2);

    private final int mId;

    PlaceListType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}

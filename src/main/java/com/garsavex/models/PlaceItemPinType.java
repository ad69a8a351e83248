package com.garsavex.models;

import com.garsavex.R;

/**
 * Symbols of custom pins. The ids are stored as PIN_TYPE_ID place list item data.
 */
public enum PlaceItemPinType {
    DEFAULT(0, R.drawable.ic_map_custom_pin_0),
    CROSS(1, R.drawable.ic_map_custom_pin_1),
    HEART(2, R.drawable.ic_map_custom_pin_2),
    DIAMOND(3, R.drawable.ic_map_custom_pin_3),
    STAR(4, R.drawable.ic_map_custom_pin_4),
    HOUSE(5, R.drawable.ic_map_custom_pin_5);

    private final int mId;
    private final int mDrawableResId;

    PlaceItemPinType(int id, int drawableResId) {
        mId = id;
        mDrawableResId = drawableResId;
    }

    public int getId() {
        return mId;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    /**
     * Ids with no match map to DEFAULT.
     */
    public static PlaceItemPinType getById(int id) {
        for (PlaceItemPinType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return DEFAULT;
    }
}

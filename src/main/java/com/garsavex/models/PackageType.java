package com.garsavex.models;

/**
 * Types of package deals. The ids are the type_id values of the package list.
 */
public enum PackageType {
    STANDARD(1),
    GIFT_PACKAGE(2),
    SINGLE_GUIDE_FAKE(3);

    private final int mId;

    PackageType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Returns null for an id that matches no type.
     */
    public static PackageType valueOf(int id) {
        for (PackageType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return null;
    }
}

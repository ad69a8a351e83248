package com.garsavex.models;

/**
 * Location type groups. The ids are what Location.categoryId and
 * LocationTypeGroup.locationTypeGroupId store. DESTINATIONS (10) is never offered for filtering.
 */
public enum LocationTypeGroupLabel {
    ATTRACTIONS(1),
    ACCOMMODATIONS(2),
    GASTRONOMY(3),
    NIGHTLIFE(4),
    SHOPPING(5),
    DESTINATIONS(10);

    public final int id;

    LocationTypeGroupLabel(int id) {
        this.id = id;
    }

    /**
     * Returns null for an id that matches no group.
     */
    public static LocationTypeGroupLabel fromId(int id) {
        for (LocationTypeGroupLabel label : values()) {
            if (label.id == id) {
                return label;
            }
        }
        return null;
    }
}

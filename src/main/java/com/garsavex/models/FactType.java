package com.garsavex.models;

/**
 * Types of location facts. The ids are what LocationFacts.typeId and
 * LocationFactFilterable.factTypeId store, so changing one changes the meaning of existing rows.
 */
public enum FactType {
    UNKNOWN(0, false),
    ADDRESS(1, true),
    TELEPHONE(2, true),
    FAX(3, false),
    EMAIL(4, true),
    LOCATION_URL(5, true),
    EXTERNAL_LINK(6, true),
    OPENING_HOURS(7, false),
    RATES(8, false),
    CLASSIFICATION(9, false),
    PRICE_LEVEL(10, false),
    ACCOMMODATION_FROM_PRICE_EUROCENTS(11, false),
    NATIVE_NAME(12, false),
    OTHER_NAMES(13, false),
    EXT_IMAGE_URL(14, false),
    LOCATION_IMAGE_OVERLAY_ICON(15, false),
    POI_IMAGE_OVERLAY(16, false),
    READ_MORE_URL(17, false),
    MAP_TRACK(18, false),
    MAP_WAY_POINT(19, false),
    MASTERCARD_ACCEPTED(20, false),
    DISCOUNT_PERCENT(21, false),
    EXPIRATION_DATE(22, false),
    TOUR_DURATION_SORT(23, false),
    TOUR_PRICE_SORT_EUROCENTS(24, false),
    VIRTUAL_CHAPTER_LOCATION_TYPE_IDS(25, false);

    public final int id;
    private final boolean linkable;

    FactType(int id, boolean linkable) {
        this.id = id;
        this.linkable = linkable;
    }

    /**
     * Whether a value of this type can be opened (mail, link, dialer, address).
     */
    public boolean isLinkable() {
        return linkable;
    }

    /**
     * Ids with no match map to UNKNOWN.
     */
    public static FactType fromId(int id) {
        for (FactType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

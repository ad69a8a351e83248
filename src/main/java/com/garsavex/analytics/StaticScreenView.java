/*
 * Supplies fixed ScreenView values whose screen name is settled once in the constructor: an
 * explicit name when one is given, otherwise one derived from the constant's identifier.
 */
package com.garsavex.analytics;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

/**
 * Statically-defined screens views that don't require any context to describe
 */
public enum StaticScreenView implements ScreenView {
    INTRODUCTION,
    WELCOME,
    GUIDES,
    SPECIAL_OFFERS,
    GUIDE_PURCHASE,
    PACKAGE_PURCHASE,
    GUIDE_START,
    GUIDE_UPGRADE,
    GUIDE_SEARCH,
    TRANSACTION,
    MAP,
    TRIP_PLANNER,
    /**
     * The explicit name keeps the POI acronym in capitals, which the derived lowercase path would
     * lose.
     */
    POI_DETAIL("POI detail"),
    PIN_DETAIL,
    FLIGHTS,
    NEAR_ME_NOW,
    GIFT_A_PACKAGE,
    GIFT_A_PACKAGE_VOUCHER_PREVIEW,
    POI_FEEDBACK("POI feedback"),
    TRIP_OVERVIEW,
    DAY_OVERVIEW,
    CREATE_TRIP,
    EDIT_TRIP,
    SELECT_FROM_SEARCH,
    SELECT_FROM_MAP,
    PLACE_CATEGORY_FILTERING,
    PLACE_SUBCATEGORY_FILTERING,
    PLACE_SORTING,
    TRIP_FILTERING,
    DISTANCE_FILTERING,
    PLACE_SEARCH,;

    private final String mScreenName;

    StaticScreenView() {
        this(null);
    }

    StaticScreenView(String name) {
        mScreenName = name == null ? StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ") : name;
    }

    @Override
    public String getScreenName() {
        return mScreenName;
    }
}

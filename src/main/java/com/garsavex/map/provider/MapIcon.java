/*
 * Catalogues each map marker as a constant pairing a drawable glyph with a MapIconType category,
 * and that category alone decides the marker's background drawable and unselected tint. Selection
 * switches the tint and the background color to highlighted resources. Static lookups turn a
 * location type label, a facility type or a custom pin type into a constant. Facility lookup
 * builds a constant name from NAME_PREFIX_FACILITY plus the type id and resolves it with valueOf,
 * so facility constant names double as data. Unmatched inputs fall back to DEFAULT or FACILITY_0,
 * except custom pins, which give null.
 */
package com.garsavex.map.provider;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FacilityType;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceItemPinType;

public enum MapIcon {

    ACCOMMODATION(R.drawable.ic_map_poi_accomodation, MapIconType.POI),
    BACKPACK(R.drawable.ic_map_poi_outdoor, MapIconType.POI),
    DEFAULT(R.drawable.ic_map_poi_general, MapIconType.POI),
    EATING(R.drawable.ic_map_poi_eating, MapIconType.POI),
    ENTERTAINMENT(R.drawable.ic_map_poi_nightlife, MapIconType.POI),
    NATURE(R.drawable.ic_map_poi_region, MapIconType.POI),  //Region, country, sub region
    SHOPPING(R.drawable.ic_map_poi_shopping, MapIconType.POI),
    SIGHT(R.drawable.ic_map_poi_sight, MapIconType.POI),
    TRANSPORT(R.drawable.ic_map_poi_transport, MapIconType.POI), //Airports, train stations, bus stations etc.
    WELLNESS(R.drawable.ic_map_poi_spa, MapIconType.POI),
    BEACH(R.drawable.ic_map_poi_beach, MapIconType.POI),
    CITY(R.drawable.ic_map_poi_city, MapIconType.POI),
    ISLAND(R.drawable.ic_map_poi_island, MapIconType.POI),
    MOUNTAIN(R.drawable.ic_map_poi_mountain, MapIconType.POI),
    INFORMATION(R.drawable.ic_map_poi_information, MapIconType.POI),
    NATIONAL_PARK(R.drawable.ic_map_poi_national_park, MapIconType.POI),

    /**
     * Facility constants are found by name in getForFacilityType, so each name must be
     * NAME_PREFIX_FACILITY followed by the facility type id; ids with no constant here, such as 17
     * or 25, fall back to FACILITY_0.
     */
    FACILITY_0(R.drawable.ic_map_facility_0, MapIconType.FACILITY),
    FACILITY_1(R.drawable.ic_map_facility_1, MapIconType.FACILITY),
    FACILITY_2(R.drawable.ic_map_facility_2, MapIconType.FACILITY),
    FACILITY_3(R.drawable.ic_map_facility_3, MapIconType.FACILITY),
    FACILITY_4(R.drawable.ic_map_facility_4, MapIconType.FACILITY),
    FACILITY_5(R.drawable.ic_map_facility_5, MapIconType.FACILITY),
    FACILITY_6(R.drawable.ic_map_facility_6, MapIconType.FACILITY),
    FACILITY_7(R.drawable.ic_map_facility_7, MapIconType.FACILITY),
    FACILITY_8(R.drawable.ic_map_facility_8, MapIconType.FACILITY),
    FACILITY_9(R.drawable.ic_map_facility_9, MapIconType.FACILITY),
    FACILITY_10(R.drawable.ic_map_facility_10, MapIconType.FACILITY),
    FACILITY_11(R.drawable.ic_map_facility_11, MapIconType.FACILITY),
    FACILITY_12(R.drawable.ic_map_facility_12, MapIconType.FACILITY),
    FACILITY_13(R.drawable.ic_map_facility_13, MapIconType.FACILITY),
    FACILITY_14(R.drawable.ic_map_facility_14, MapIconType.FACILITY),
    FACILITY_15(R.drawable.ic_map_facility_15, MapIconType.FACILITY),
    FACILITY_16(R.drawable.ic_map_facility_16, MapIconType.FACILITY),
    FACILITY_18(R.drawable.ic_map_facility_18, MapIconType.FACILITY),
    FACILITY_19(R.drawable.ic_map_facility_19, MapIconType.FACILITY),
    FACILITY_20(R.drawable.ic_map_facility_20, MapIconType.FACILITY),
    FACILITY_21(R.drawable.ic_map_facility_21, MapIconType.FACILITY),
    FACILITY_22(R.drawable.ic_map_facility_22, MapIconType.FACILITY),
    FACILITY_23(R.drawable.ic_map_facility_23, MapIconType.FACILITY),
    FACILITY_24(R.drawable.ic_map_facility_24, MapIconType.FACILITY),
    FACILITY_26(R.drawable.ic_map_facility_26, MapIconType.FACILITY),
    FACILITY_27(R.drawable.ic_map_facility_27, MapIconType.FACILITY),
    FACILITY_28(R.drawable.ic_map_facility_28, MapIconType.FACILITY),

    CUSTOM_PIN_0(R.drawable.ic_map_custom_pin_0, MapIconType.CUSTOM_PIN),
    CUSTOM_PIN_1(R.drawable.ic_map_custom_pin_1, MapIconType.CUSTOM_PIN),
    CUSTOM_PIN_2(R.drawable.ic_map_custom_pin_2, MapIconType.CUSTOM_PIN),
    CUSTOM_PIN_3(R.drawable.ic_map_custom_pin_3, MapIconType.CUSTOM_PIN),
    CUSTOM_PIN_4(R.drawable.ic_map_custom_pin_4, MapIconType.CUSTOM_PIN),
    /**
     * CUSTOM_PIN_5 carries the ADDRESS_PIN type, not CUSTOM_PIN, so it shares the custom pin
     * background but gets the unsaved address pin color in getIconColorResId.
     */
    CUSTOM_PIN_5(R.drawable.ic_map_custom_pin_5, MapIconType.ADDRESS_PIN),

    /**
     * Has its own type so it can take its own unselected color while sharing the custom pin
     * background.
     */
    ELNEVIA_PIN(R.drawable.ic_map_custom_pin_elnevia, MapIconType.ELNEVIA_PIN),

    WAY_POINT(R.drawable.ic_map_waypoint, MapIconType.WAY_POINT);

    /**
     * Public because the string is joined with a facility type id to form the constant name given
     * to valueOf; changing it or renaming the FACILITY_ constants stops facility lookups from
     * matching.
     */
    public static final String NAME_PREFIX_FACILITY = "FACILITY_";

    /**
     * Drawable resource for the glyph only; background and colors are chosen from mMapIconType
     * instead.
     */
    private final int mIconResId;
    private final MapIconType mMapIconType;

    MapIcon(int iconResId, MapIconType mapIconType) {
        mIconResId = iconResId;
        mMapIconType = mapIconType;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public MapIconType getMapIconType() {
        return mMapIconType;
    }

    /**
     * Picks the background drawable from the category alone, so all icons of one type share a
     * background, and ADDRESS_PIN, CUSTOM_PIN and ELNEVIA_PIN all share the custom pin one. Every
     * current MapIconType is listed, so the transparent default is reached only if a new type is
     * added without a case here.
     */
    public int getBackgroundResId() {
        final int resId;

        switch (getMapIconType()) {
            case POI:
                resId = R.drawable.ic_map_poi_background;
                break;
            case ADDRESS_PIN:
            case CUSTOM_PIN:
            case ELNEVIA_PIN:
                resId = R.drawable.ic_map_custom_pin_background;
                break;
            case FACILITY:
                resId = R.drawable.ic_map_facility_background;
                break;
            case WAY_POINT:
                resId = R.drawable.ic_map_waypoint_background;
                break;
            default:
                resId = android.R.color.transparent;
        }

        return resId;
    }

    /**
     * Selection overrides the category: any selected icon gets the highlighted color whatever its
     * type. Unselected icons get one color per type; an unlisted type is logged as an error and
     * gets transparent rather than throwing.
     */
    public int getIconColorResId(boolean isSelected) {
        final int resId;

        if (isSelected) {
            resId = R.color.pin_default_highlighted;
        } else {
            switch (getMapIconType()) {
                case POI:
                    resId = R.color.pin_default_poi;
                    break;
                case ADDRESS_PIN:
                    resId = R.color.pin_default_unsaved_address_pin;
                    break;
                case CUSTOM_PIN:
                    resId = R.color.pin_default_unsaved_custom_pin;
                    break;
                case ELNEVIA_PIN:
                    resId = R.color.elnevia_red;
                    break;
                case FACILITY:
                    resId = R.color.pin_default_facility;
                    break;
                case WAY_POINT:
                    resId = R.color.pin_default_way_point;
                    break;
                default:
                    TwLog.e(getClass(), "Can't find color for icon type: " + getMapIconType());
                    resId = android.R.color.transparent;
            }
        }

        return resId;
    }

    /**
     * Background tint depends only on selection, never on the icon or its type.
     */
    public int getBackgroundColorResId(boolean isSelected) {
        return isSelected ? R.color.pin_background_highlighted : R.color.pin_background_default;
    }

    /**
     * Folds many location labels into fewer POI icons, for example HOTEL and CAMPING both give
     * ACCOMMODATION, AIRPORT gives TRANSPORT and TOUR_ACTIVITY gives BACKPACK; any label not
     * listed gets DEFAULT. Switching on a null locationType throws NullPointerException, so
     * callers must pass a value.
     */
    public static MapIcon getForLocationType(LocationTypeLabel locationType) {
        MapIcon icon;

        switch (locationType) {
            case HOTEL:
            case HOSTEL:
            case BED_AND_BREAKFAST:
            case VACATION_RENTAL:
            case CAMPING:
            case AGRITOURISM:
                icon = ACCOMMODATION;
                break;
            case RESTAURANT:
            case CAFE:
            case FAST_FOOD:
                icon = EATING;
                break;
            case BAR:
            case CLUB:
            case CINEMA:
            case OTHER_VENUE:
            case LIVE_MUSIC_VENUE:
                icon = ENTERTAINMENT;
                break;
            case COUNTRY:
            case SUBREGION:
            case REGION:
                icon = NATURE;
                break;
            case SHOP:
                icon = SHOPPING;
                break;
            case SIGHT:
            case MUSEUM_GALLERY:
            case THEATER_OPERA:
            case PARK_ZOO:
            case BODY_OF_WATER:
            case THEME_PARK:
            case SIGHTSEEING_TOUR:
                icon = SIGHT;
                break;
            case TOURIST_INFORMATION:
            case TOUR_OPERATOR:
                icon = INFORMATION;
                break;
            case CITY:
                icon = CITY;
                break;
            case ISLAND:
                icon = ISLAND;
                break;
            case MOUNTAIN:
                icon = MOUNTAIN;
                break;
            case BEACH:
                icon = BEACH;
                break;
            case RAILWAY_STATION:
            case BUS_STATION:
            case RENTALS:
            case AIRPORT:
            case FERRY_TERMINAL:
                icon = TRANSPORT;
                break;
            case SPA_WELLNESS:
                icon = WELLNESS;
                break;
            case NATIONAL_PARK:
                icon = NATIONAL_PARK;
                break;
            case TOUR_ACTIVITY:
                icon = BACKPACK;
                break;
            default:
                icon = DEFAULT;
        }
        return icon;
    }

    /**
     * For example, a type id of 12 resolves to FACILITY_12. A null facilityType resolves to
     * FACILITY_0.
     */
    public static MapIcon getForFacilityType(FacilityType facilityType) {
        // Checked first because facilityType.getTypeId() below would otherwise throw on null.
        if (facilityType == null) {
            return FACILITY_0;
        }
        MapIcon icon;

        try {
            // valueOf throws IllegalArgumentException when no constant has the built name; for
            // example type id 17 builds FACILITY_17, which does not exist, so the catch logs a
            // warning and returns FACILITY_0 instead of failing.
            icon = MapIcon.valueOf(NAME_PREFIX_FACILITY + facilityType.getTypeId());
        } catch (IllegalArgumentException e) {
            TwLog.w(MapIcon.class, "Can't find icon for facility type: " + facilityType + ". Returning default...");
            icon = FACILITY_0;
        }

        return icon;
    }

    /**
     * Maps each pin shape to a fixed constant, DEFAULT to CUSTOM_PIN_0 through HOUSE to
     * CUSTOM_PIN_5; as with the location lookup, a null pinType throws on the switch.
     */
    public static MapIcon getForCustomPin(PlaceItemPinType pinType) {
        MapIcon icon;

        switch (pinType) {
            case DEFAULT:
                icon = CUSTOM_PIN_0;
                break;
            case CROSS:
                icon = CUSTOM_PIN_1;
                break;
            case HEART:
                icon = CUSTOM_PIN_2;
                break;
            case DIAMOND:
                icon = CUSTOM_PIN_3;
                break;
            case STAR:
                icon = CUSTOM_PIN_4;
                break;
            case HOUSE:
                icon = CUSTOM_PIN_5;
                break;
            // Unlike the other lookups, an unmapped pin type yields null instead of a fallback
            // icon, so callers must handle a null result.
            default:
                TwLog.e(MapIcon.class, "Can't find icon for PlaceItemPinType - " + pinType);
                icon = null;
        }

        return icon;
    }

    /**
     * Category shared by groups of icons; it alone decides the background drawable and the
     * unselected icon color, and adding a value means adding cases to both switches above.
     */
    public enum MapIconType {
        POI,
        ADDRESS_PIN,
        CUSTOM_PIN,
        FACILITY,
        ELNEVIA_PIN,
        WAY_POINT
    }
}

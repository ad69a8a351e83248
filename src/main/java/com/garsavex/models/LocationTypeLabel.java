package com.garsavex.models;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Location types. The ids are what Location.categorySubId and LocationType.locationTypeId store.
 */
public enum LocationTypeLabel {
    /**
     * No type: chapters store 0, and so do the callers for a missing type id.
     */
    UNKNOWN(0),
    COUNTRY(1),
    REGION(2),
    SUBREGION(3),
    CITY(4),
    ISLAND(5),
    MOUNTAIN(6),
    BEACH(7),
    BODY_OF_WATER(8),
    NATIONAL_PARK(9),
    SIGHT(10),
    MUSEUM_GALLERY(11),
    THEATER_OPERA(12),
    PARK_ZOO(13),
    THEME_PARK(14),
    SIGHTSEEING_TOUR(15),
    GUIDED_TOUR(16),
    TOUR_ACTIVITY(17),
    TOURIST_INFORMATION(18),
    TOUR_OPERATOR(19),
    SPA_WELLNESS(20),
    HOTEL(21),
    HOSTEL(22),
    BED_AND_BREAKFAST(23),
    VACATION_RENTAL(24),
    CAMPING(25),
    AGRITOURISM(26),
    RESTAURANT(27),
    CAFE(28),
    FAST_FOOD(29),
    BAR(30),
    CLUB(31),
    CINEMA(32),
    LIVE_MUSIC_VENUE(33),
    OTHER_VENUE(34),
    SHOP(35),
    RAILWAY_STATION(36),
    BUS_STATION(37),
    AIRPORT(38),
    FERRY_TERMINAL(39),
    RENTALS(40);

    public static final Collection<LocationTypeLabel> ACCOMMODATION_LOCATION_TYPES = Collections.unmodifiableList(
            Arrays.asList(HOTEL, HOSTEL, BED_AND_BREAKFAST, VACATION_RENTAL, CAMPING, AGRITOURISM));

    public final int id;

    LocationTypeLabel(int id) {
        this.id = id;
    }

    /**
     * Returns UNKNOWN for an id that matches no type.
     */
    public static LocationTypeLabel fromId(int id) {
        for (LocationTypeLabel label : values()) {
            if (label.id == id) {
                return label;
            }
        }
        return UNKNOWN;
    }
}

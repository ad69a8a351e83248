/*
 * Analytics event categories, printed by toString as an explicit name or one derived from the
 * constant, as EventAction does.
 */
package com.garsavex.analytics

import com.garsavex.helpers.StringUtils
import java.util.Locale

enum class EventCategory(readableName: String? = null) {

    GUIDE,
    PACKAGE_DEAL,
    SETTINGS,
    TOURS,
    HOTELS,
    FLIGHTS,
    RESTAURANTS,
    TRAVEL_DEALS,
    ADS,
    /**
     * The explicit name keeps "AB" uppercase, which the lowercasing would lose.
     */
    CUSTOM_AB_TEST_TRACKING("Custom AB test tracking"),

    MAP,
    TRIP_PLANNER,
    USER,
    PARTNER_CAMPAIGN,
    APP_MENU,
    APP_RATING;

    private val readableName: String

    init {
        this.readableName = readableName ?: StringUtils.capitalize(name.lowercase(Locale.US)).replace("_", " ")
    }

    override fun toString(): String {
        return readableName
    }
}

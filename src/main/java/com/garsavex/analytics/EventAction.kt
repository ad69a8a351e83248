/*
 * Analytics event actions whose toString gives a readable name. That name is an explicit string,
 * or otherwise derived from the constant name: lowercased with Locale.US, passed through
 * StringUtils.capitalize, then underscores become spaces.
 */
package com.garsavex.analytics

import com.garsavex.helpers.StringUtils
import java.util.Locale

enum class EventAction(readableName: String? = null) {

    PURCHASE_CLICKED,
    UPGRADE_CLICKED,
    COUPON_CLICKED,
    MAP_DOWNLOAD_CLICKED,
    PREVIEW_CLICKED,
    RESTORE_PURCHASE_CLICKED,
    DELETE_GUIDE_CLICKED,
    GUIDE_UPDATE_CLICKED,
    FULL_DOWNLOAD_CLICKED,
    PHOTO_DOWNLOAD_CLICKED,
    EVENT_DISCOUNT_CLICKED,
    PERMISSION_GRANTED,
    VARIANT_ASSIGNED,
    CLICKED_OUT,
    NAVIGATION_STARTED,
    TRIP_CREATED,
    ADDED_TO_TRIP,
    PIN_CREATED,
    SIGNED_UP,
    SIGNED_IN,
    SIGNED_OUT,
    GARSAVEX_RECOMMENDS_CHAPTER_CLICKED,
    COUPON_REDEEMED,
    GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED,
    GUIDE_DOWNLOAD_STATUS_INDICATOR_CLICKED,
    HOME_BASE_SET,
    HOME_BASE_BOOKING_DIALOG_BUTTON_CLICKED,
    TRIP_START_DATE_SET,
    TRIP_OPTIMIZATION_CLICKED,
    PULLED_TO_REFRESH,
    /**
     * Needs an explicit name because deriving it from the constant cannot yield the apostrophe.
     */
    WHATS_INCLUDED_CLICKED("What's included clicked"),
    OUTDATED_GUIDE_OPENED,
    STORAGE_LOCATION_CHANGED,
    POSITIVE_CLICKED,
    NEGATIVE_CLICKED,
    NEUTRAL_CLICKED,
    PLACE_FILTERS_APPLIED
    ;

    private val readableName: String

    init {
        // For example, PURCHASE_CLICKED is lowercased to purchase_clicked before capitalize runs.
        // Locale.US keeps the lowercasing the same on every device locale.
        this.readableName = readableName ?: StringUtils.capitalize(name.lowercase(Locale.US)).replace("_", " ")
    }

    override fun toString(): String {
        return readableName
    }
}

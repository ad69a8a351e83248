/*
 * Affiliate partners, each with a numeric id; fromId maps an id back to its partner.
 */
package com.garsavex.models

/**
 *  All supported affiliate partners.
 */
enum class AffiliatePartner(
        @JvmField
        val id: Int
) {

    NONE(-1),
    BOOKING_COM(1),
    YELP(2),
    QUANDOO(3),

    ;

    companion object {

        @JvmStatic
        fun fromId(id: Int): AffiliatePartner {
            // Unknown ids fall back to NONE.
            return values().firstOrNull { it.id == id } ?: NONE
        }
    }
}

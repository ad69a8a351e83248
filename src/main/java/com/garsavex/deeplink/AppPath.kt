/*
 * Groups string constants that name in-app destinations, such as guides, locations and special
 * offers.
 */
package com.garsavex.deeplink

object AppPath {
    const val TRANSFER_PURCHASES = "transfer_purchases"
    const val SPECIAL_OFFERS = "special_offers"
    const val OPEN_GUIDE = "open_guide"
    const val LOCATIONS = "locations"
    const val GUIDES = "guides"
}

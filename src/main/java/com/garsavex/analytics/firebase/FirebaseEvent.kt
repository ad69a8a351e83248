package com.garsavex.analytics.firebase

import java.util.Locale

/**
 * Events sent to Firebase under their own names rather than as an [com.garsavex.analytics.EventAction].
 * The event name is the constant's name in lower case, e.g. "product_purchased".
 */
enum class FirebaseEvent {
    AFFILIATE_CLICKED,
    APP_RATING_CLICKED,
    PRODUCT_PURCHASED;

    override fun toString(): String = name.lowercase(Locale.US)
}

package com.garsavex.analytics.firebase

import java.util.Locale

/**
 * Keys of the values sent with Firebase events. The key is the constant's name in lower case,
 * e.g. "coupon_code".
 */
enum class FirebaseParameter {
    AFFILIATION,
    CATEGORY,
    COUPON_CODE,
    CURRENCY,
    LABEL,
    NAME,
    PRICE,
    PRODUCT_LIST,
    VARIANT;

    override fun toString(): String = name.lowercase(Locale.US)
}

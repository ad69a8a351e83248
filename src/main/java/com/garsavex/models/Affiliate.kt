package com.garsavex.models

import java.io.Serializable

/**
 * An affiliate represents an affiliate partner together with its link, rating, review and price data.
 */
data class Affiliate(
        @JvmField
        val partner: AffiliatePartner = AffiliatePartner.NONE,
        @JvmField
        val url: String = "",
        @JvmField
        val rating: Double = 0.0,
        @JvmField
        val reviewText: String = "",
        @JvmField
        val fromPrice: Double = 0.0,
        @JvmField
        val currencyCode: String = ""
) : Serializable

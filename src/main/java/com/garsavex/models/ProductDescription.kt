/*
 * Serializable description holding intro text, a type and its line items.
 */
package com.garsavex.models

import java.io.Serializable

data class ProductDescription(
    @JvmField val intro: String,
    @JvmField val type: ProductDescriptionType,
    @JvmField val items: List<ProductDescriptionItem>
) : Serializable

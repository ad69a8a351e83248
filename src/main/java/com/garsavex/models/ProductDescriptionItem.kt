/*
 * Serializable description line pairing an icon and text with a list of publishers.
 */
package com.garsavex.models

import java.io.Serializable

data class ProductDescriptionItem(
    @JvmField val icon: ProductDescriptionItemIcon,
    @JvmField val publishers: List<Publisher>,
    @JvmField val text: String
) : Serializable

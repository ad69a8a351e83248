/*
 * Icon kinds for description items, parsed by name through from().
 */
package com.garsavex.models

import java.util.Locale
import kotlin.jvm.JvmStatic

enum class ProductDescriptionItemIcon {
    NONE,
    CHECKMARK,
    CROSS;

    companion object {

        /**
         * Input is not lowercased, so "cross" gives CROSS, while "Cross" or an unknown name gives
         * NONE.
         */
        @JvmStatic
        fun from(name: String): ProductDescriptionItemIcon =
            ProductDescriptionItemIcon.values().firstOrNull { it.name.lowercase(Locale.getDefault()) == name }
                ?: NONE
    }
}

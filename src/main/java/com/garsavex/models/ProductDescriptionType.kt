/*
 * Description type kinds, parsed by name through from().
 */
package com.garsavex.models

import java.util.Locale
import kotlin.jvm.JvmStatic

enum class ProductDescriptionType {
    NONE,
    DEFAULT,
    VALUE,
    FREE;

    companion object {

        /**
         * Input must already be lowercase, so "free" gives FREE, while "Free" or an unknown name
         * falls back to NONE.
         */
        @JvmStatic
        fun from(name: String): ProductDescriptionType =
            ProductDescriptionType.values().firstOrNull { it.name.lowercase(Locale.getDefault()) == name }
                ?: NONE
    }
}

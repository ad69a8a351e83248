/*
 * Wraps a place list mapping with its optional guide location and home base flag, and two wrappers
 * count as equal when their mappings are equal.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.GuideLocation
import com.garsavex.models.PlaceListToPlaceListItem

class TripPlace(val mapping: PlaceListToPlaceListItem, val poi: GuideLocation?, val isHomeBase: Boolean) {
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // The exact class check keeps subclass instances unequal, and poi and isHomeBase are
            // ignored, which matches hashCode.
            other?.javaClass != javaClass -> false
            else -> mapping == (other as TripPlace).mapping
        }
    }

    override fun hashCode(): Int {
        return mapping.hashCode()
    }

    override fun toString(): String {
        return "TripPlace(mapping=$mapping, poi=$poi, isHomeBase=$isHomeBase)"
    }
}

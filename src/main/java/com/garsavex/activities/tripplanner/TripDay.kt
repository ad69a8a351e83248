/*
 * Holds one day of a trip plan: its ordinal, an optional date, a separator item, an optional home
 * base, the day's items and a delete flag, and is Serializable.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListToPlaceListItem
import java.io.Serializable
import java.util.Date

class TripDay(
        val ordinal: Int,
        val date: Date?,
        val separator: PlaceListToPlaceListItem,
        val homeBase: PlaceListToPlaceListItem?,
        val items: List<PlaceListToPlaceListItem>,
        val deleteEnabled: Boolean
) : Serializable {

    /**
     * Equality looks only at separator, so two days with the same separator are equal even if
     * their ordinal, date or items differ; hashCode follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as TripDay

        if (separator != other.separator) return false

        return true
    }

    override fun hashCode(): Int = separator.hashCode()

    override fun toString(): String = "TripDay(ordinal=$ordinal, date=$date, separator=$separator, homeBase=$homeBase, items=$items, deleteEnabled=$deleteEnabled)"
}

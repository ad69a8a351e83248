/*
 * Represents a trip-day entry nested under a TripFilterListItem in the place filter list, titled
 * by its name.
 */
package com.garsavex.helpers.filtering

import java.util.UUID

class TripDayFilterListItem(val dayId: UUID, val name: String, parent: TripFilterListItem) : PlaceFilterOptionSubcategoryListItem<TripFilterListItem>(parent) {
    override fun getTitle(): String = name

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as TripDayFilterListItem
        // Items are equal only when their dayId and expanded state both
        // match.
        return expanded == other.expanded && dayId == other.dayId
    }

    /**
     * Folds the expanded flag into the dayId hash to stay consistent with equals. If dayId hashes
     * to h, the hash is 31*h when collapsed and 31*h+1 when expanded.
     */
    override fun hashCode() = 31 * dayId.hashCode() + (if (expanded) 1 else 0)
}

/*
 * Identifies a place by type, a location id defaulting to 0 and an optional item UUID;
 * serializable.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType
import java.io.Serializable
import java.util.UUID

data class PlaceId @JvmOverloads constructor(@JvmField
                      val type: PlaceListItemType, @JvmField val locationId: Int = 0, @JvmField val itemId: UUID? = null) : Serializable

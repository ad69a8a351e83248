/*
 * Selects one location type with optional fact options; Java callers may omit the set, which then
 * defaults to empty.
 */
package com.garsavex.helpers.filtering

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

data class LocationTypeFilterOption @JvmOverloads constructor(
        @JvmField val locationTypeId: Int,
        @JvmField val factTypeToOptions: Set<FactFilterOption> = emptySet()
) : PlaceFilterOption

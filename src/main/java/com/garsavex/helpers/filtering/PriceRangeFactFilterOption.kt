/*
 * Price bounds in eurocents for one fact type, compared on all three values.
 */
package com.garsavex.helpers.filtering

data class PriceRangeFactFilterOption(
        override val factType: Int,
        val minEurocents: Long,
        val maxEurocents: Long
) : FactFilterOption()

/*
 * Holds one price fact's bounds in eurocents and the user's chosen range, which starts out as the
 * full span.
 */
package com.garsavex.helpers.filtering

data class PriceRangeFactFilterItem(
        override val factType: Int,
        val minEurocents: Long,
        val maxEurocents: Long,
        var selectedMin: Long = minEurocents,
        var selectedMax: Long = maxEurocents
        ) : FactFilterItem() {
    /**
     * Equality and the hash use only factType: (3, 0, 5000) and (3, 0, 9000) are equal with hash
     * 3, so changing the selection keeps a hashed item findable.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            javaClass != other?.javaClass -> false
            else -> {
                other as PriceRangeFactFilterItem
                factType == other.factType
            }
        }
    }

    override fun hashCode(): Int {
        return factType
    }
}

/*
 * Filter item for one text fact value, compared only by factType and value, so formattedValue and
 * enabled never affect equality or hashing.
 */
package com.garsavex.helpers.filtering

data class TextFactFilterItem(override val factType: Int, val value: String,
                              val formattedValue: String,
                              var enabled: Boolean) : FactFilterItem() {
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // Classes must match exactly, so a subclass instance is never equal to this item.
            javaClass != other?.javaClass -> false
            factType != (other as TextFactFilterItem).factType -> false
            else -> value == other.value
        }
    }

    override fun hashCode(): Int {
        var result = factType
        result = 31 * result + value.hashCode()
        return result
    }
}

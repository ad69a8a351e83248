/*
 * Filter option for a fact type and its set of accepted text values; equality and hashing use
 * both, and set equality ignores order.
 */
package com.garsavex.helpers.filtering

data class TextFactFilterOption(override val factType: Int, val values: Set<String>) : FactFilterOption() {
    override fun equals(other: Any?): Boolean = this === other || other is TextFactFilterOption
            && factType == other.factType
            && values == other.values

    override fun hashCode(): Int {
        var result = factType
        result = 31 * result + values.hashCode()
        return result
    }
}

/*
 * Callable that passes a price range item's new min and max to the fragment's onPriceRangeChanged.
 */
package com.garsavex.helpers.filtering

internal class PriceRangeChangeHandler(private val fragment: SubcategoryFilterTabFragment) : ((PriceRangeFactFilterItem, Long, Long) -> Unit) {

    override fun invoke(item: PriceRangeFactFilterItem, min: Long, max: Long) {
        fragment.onPriceRangeChanged(item, min, max)
    }
}

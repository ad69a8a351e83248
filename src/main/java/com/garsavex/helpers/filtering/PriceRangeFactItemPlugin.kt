/*
 * Binds a price-range filter item to a range-bar row in a RecyclerView list, working in eurocents
 * with steps of 100. On bind, the bar is coloured and given the item's bounds. Its pins are placed
 * at the stored selection and the label is filled. Each later pin move refreshes the label and
 * reports clamped eurocent bounds through the constructor callback. The label turns eurocents into
 * euros before local formatting.
 */
package com.garsavex.helpers.filtering

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.Contexts
import com.garsavex.helpers.CurrencyConverter
import com.garsavex.helpers.PriceDecorationHelper

import java.math.BigDecimal

class PriceRangeFactItemPlugin(private val onRangeChanged: (PriceRangeFactFilterItem, Long, Long) -> Unit) : ItemPlugin<RangeHolder, PriceRangeFactFilterItem> {
    /**
     * Used as the BigDecimal scale that turns eurocents into euros: with a scale of 2, 1250
     * eurocents become 12.50.
     */
    private val euroFraction = CurrencyConverter.CURRENCY_EUR.defaultFractionDigits
    override val layoutResId = R.layout.range_item

    override fun newHolder(view: View) = RangeHolder(view)

    override fun isFor(item: Any) = item is PriceRangeFactFilterItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is RangeHolder

    /**
     * Taking every span makes the range row fill the whole grid width.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    override fun onBindHolder(holder: RangeHolder, item: PriceRangeFactFilterItem) {
        val appContext = holder.itemView.context.applicationContext
        holder.rangeBar.run {
            val color = Contexts.color(appContext, R.color.color_accent)
            selectorColor = color
            connectingLineColor = color
            pinColor = color
            setDrawTicks(false)
            tickEnd = item.maxEurocents.toFloat()
            // Each tick is 100 eurocents, so pin index n stands for minEurocents + n * 100.
            tickInterval = 100f
            tickStart = item.minEurocents.toFloat()
            // Pins and ticks show no text; the selected range is shown in the label instead
            setPinTextFormatter { " " }
            setFormatter { " " }
            // Pins are placed by eurocent value, so leftIndex and rightIndex read on the next line
            // already reflect the stored selection.
            setRangePinsByValue(item.selectedMin, item.selectedMax)
            updateRangeLabel(holder, item, leftIndex, rightIndex, 100L, appContext)
            setOnRangeBarChangeListener { _, leftIndex, rightIndex, _, _ ->
                updateRangeLabel(holder, item, leftIndex, rightIndex, 100L, appContext)
                // Clamping covers ranges that are not a whole number of steps: with min 500 and
                // max 2250, right index 18 gives 2300, which is cut to 2250.
                onRangeChanged(item,
                        Math.max(item.minEurocents + leftIndex * 100, item.minEurocents),
                        Math.min(item.minEurocents + rightIndex * 100, item.maxEurocents))
            }
        }
    }

    /**
     * Uses the same index-to-eurocent mapping and clamping as the change listener, so the label
     * matches the values reported to onRangeChanged.
     */
    private fun updateRangeLabel(holder: RangeHolder, item: PriceRangeFactFilterItem, leftIndex: Int, rightIndex: Int, interval: Long, appContext: Context) {
        holder.rangeLabel.text = String.format(
                RANGE_LABEL_PATTERN,
                PriceDecorationHelper.formatEuroPriceAsLocal(
                        BigDecimal.valueOf(
                                Math.max(item.minEurocents + (interval * leftIndex), item.minEurocents),
                                euroFraction).toDouble(),
                        appContext,
                        false),
                PriceDecorationHelper.formatEuroPriceAsLocal(
                        BigDecimal.valueOf(
                                Math.min(item.minEurocents + (interval * rightIndex), item.maxEurocents),
                                euroFraction).toDouble(),
                        appContext,
                        false))
    }

    /**
     * The holder keeps no resources of its own to release.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

    }

    companion object {
        private const val RANGE_LABEL_PATTERN = "%s - %s"
    }
}

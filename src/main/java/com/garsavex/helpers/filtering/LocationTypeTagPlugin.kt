/*
 * Turns each LocationTypeListItem into a single-span text tag whose look follows its enabled flag,
 * using the shared FilterTagHolder.
 */
package com.garsavex.helpers.filtering

import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class LocationTypeTagPlugin(
        @ColorInt private val highlightColor: Int,
        private val onClick: (LocationTypeListItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, LocationTypeListItem> {
    override val layoutResId: Int = R.layout.text_tag_item

    // Each holder gets the plugin's highlightColor as its fixed multiply tint.
    override fun newHolder(view: View) = FilterTagHolder(view, highlightColor)

    override fun isFor(item: Any) = item is LocationTypeListItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is FilterTagHolder

    override fun getSpanSize(spanCount: Int) = 1

    override fun onBindHolder(holder: FilterTagHolder, item: LocationTypeListItem) {
        // Setting the listener again on each bind drops the one left from the previous item.
        holder.text.setOnClickListener { onClick(item) }
        holder.text.text = item.type.name
        // White text goes with the filled shape and highlight-colored text with the outline.
        holder.text.setTextColor(if (item.enabled) Color.WHITE else highlightColor)
        holder.background.setImageResource(
            if (item.enabled) R.drawable.rectangle_white_rounded_corners
            else R.drawable.rectangle_outline_white_rounded_corners
        )
        // The overlay selector is dark over the filled shape and light over the outline.
        holder.text.setBackgroundResource(
            if (item.enabled) R.drawable.selector_overlay_rounded_rectangle_dark
            else R.drawable.selector_overlay_rounded_rectangle_light
        )
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Nothing to do
    }
}

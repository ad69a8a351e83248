/*
 * Shows each FacilityTypeListItem as a one-span tag, sharing FilterTagHolder and its layout with
 * the location type tags. The holder tints its background with highlightColor once, when it is
 * created. Each bind then picks the drawables and the text color from the item's enabled flag.
 */
package com.garsavex.helpers.filtering

import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class FacilityTypeTagPlugin(
        @ColorInt private val highlightColor: Int,
        private val onClick: (FacilityTypeListItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, FacilityTypeListItem> {
    override val layoutResId = R.layout.text_tag_item

    override fun newHolder(view: View) = FilterTagHolder(view, highlightColor)

    override fun isFor(item: Any) = item is FacilityTypeListItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is FilterTagHolder

    override fun getSpanSize(spanCount: Int) = 1

    override fun onBindHolder(holder: FilterTagHolder, item: FacilityTypeListItem) {
        // The listener is replaced on every bind, so a reused holder never reports the item it
        // showed before, and recycling needs no cleanup.
        holder.text.setOnClickListener { onClick(item) }
        holder.text.text = item.type.name
        // When enabled, the text is white over a filled shape that the multiply filter turns
        // highlightColor; when disabled, the text is highlightColor inside an outline.
        holder.text.setTextColor(if (item.enabled) Color.WHITE else highlightColor)
        holder.background.setImageResource(
                if (item.enabled) R.drawable.rectangle_white_rounded_corners
                else R.drawable.rectangle_outline_white_rounded_corners
        )
        holder.text.setBackgroundResource(
                if (item.enabled) R.drawable.selector_overlay_rounded_rectangle_dark
                else R.drawable.selector_overlay_rounded_rectangle_light
        )
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Nothing to do
    }
}

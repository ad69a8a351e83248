/*
 * Binds text-fact filter items to tag views in a RecyclerView adapter. The adapter uses the two
 * isFor checks to route items and holders here and builds holders from text_tag_item. onBindHolder
 * then styles each tag from the item's enabled flag and sends taps to onClick.
 */
package com.garsavex.helpers.filtering

import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class TextFactTagPlugin(
        @ColorInt private val highlightColor: Int,
        private val onClick: (TextFactFilterItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, TextFactFilterItem> {
    override val layoutResId = R.layout.text_tag_item

    override fun newHolder(view: View) = FilterTagHolder(view, highlightColor)

    override fun isFor(item: Any): Boolean {
        return item is TextFactFilterItem
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is FilterTagHolder
    }

    // Returns one span whatever spanCount is, so in a grid each tag takes a single column.
    override fun getSpanSize(spanCount: Int): Int {
        return 1
    }

    // Colours, backgrounds and the click listener are set again on every bind, so a recycled
    // holder never keeps the previous item's look or callback. Enabled tags get white text, the
    // filled white background and the dark overlay. Disabled tags get highlightColor text, the
    // outline and the light overlay.
    override fun onBindHolder(holder: FilterTagHolder, item: TextFactFilterItem) {
        holder.text.setOnClickListener { onClick(item) }
        holder.text.text = item.formattedValue
        holder.text.setTextColor(if (item.enabled) Color.WHITE else highlightColor)
        holder.background.setImageResource(if (item.enabled) R.drawable.rectangle_white_rounded_corners else R.drawable.rectangle_outline_white_rounded_corners)
        holder.text.setBackgroundResource(if (item.enabled) R.drawable.selector_overlay_rounded_rectangle_dark else R.drawable.selector_overlay_rounded_rectangle_light)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    }
}

/*
 * Shows SectionHeader items in a RecyclerView through the ItemPlugin contract: the isFor checks
 * match items and holders, section_header_item is inflated into a SectionHeaderHolder, and each
 * bind shows the header's name in the given color.
 */
package com.garsavex.view

import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class SectionHeaderPlugin(
    @ColorInt val color:Int, private val onClick: (SectionHeader) -> Unit = {}
) : ItemPlugin<SectionHeaderPlugin.SectionHeaderHolder, SectionHeader> {

    override val layoutResId: Int = R.layout.section_header_item

    override fun newHolder(view: View): SectionHeaderHolder = SectionHeaderHolder(view)
    override fun isFor(item: Any): Boolean = item is SectionHeader
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is SectionHeaderHolder
    // Returning the full span count makes a header fill a whole row, so with 3 spans it takes all
    // 3.
    override fun getSpanSize(spanCount: Int): Int   = spanCount

    override fun onBindHolder(holder: SectionHeaderHolder, item: SectionHeader) {
        // The listener is set again on each bind because holders are reused, so a click reports
        // the header bound most recently.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.title.setTextColor(color)
        holder.title.text = item.name
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

    class SectionHeaderHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * The !! throws when the holder is created if the layout has no view with the title id.
         */
        val title:TextView = view.findViewById<TextView>(R.id.title)!!
    }
}

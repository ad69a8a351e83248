/*
 * Holds the background image and label of a text tag, looked up from the inflated layout.
 */
package com.garsavex.helpers.filtering

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garsavex.R

class FilterTagHolder(view: View, highlightColor: Int) : RecyclerView.ViewHolder(view) {
    /**
     * The !! makes construction fail if the layout lacks either id.
     */
    val background: ImageView = view.findViewById<View>(R.id.background)!! as ImageView
    val text: TextView = view.findViewById<View>(R.id.text)!! as TextView

    init {
        // Note that this is happening even if onBindHolder is never called!
        background.colorFilter = PorterDuffColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY)
    }
}

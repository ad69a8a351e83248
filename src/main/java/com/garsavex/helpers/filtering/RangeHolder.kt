/*
 * Holds the range bar and its label for one filter row; both views are looked up once and must
 * exist in the inflated layout.
 */
package com.garsavex.helpers.filtering

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.appyvet.materialrangebar.RangeBar
import com.garsavex.R

class RangeHolder(view: View) : RecyclerView.ViewHolder(view) {
    val rangeBar = view.findViewById<RangeBar>(R.id.range_bar)!!
    val rangeLabel = view.findViewById<TextView>(R.id.range_label)!!
}

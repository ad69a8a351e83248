/*
 * Binds a full-width RecyclerView card that shows a trip's start and end dates and passes taps on
 * its text to the callback given at construction. The plugin claims only TripDateRangeCardModel
 * items and TripDateRangeCardHolder holders. Its date format is created on the first bind and then
 * reused for later binds.
 */
package com.garsavex.activities.tripplanner

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import java.text.DateFormat

class TripDateRangeCardPlugin(val onPrimaryAction: () -> Unit = {}) : ItemPlugin<TripDateRangeCardPlugin.TripDateRangeCardHolder, TripDateRangeCardModel> {
    override val layoutResId: Int = R.layout.place_list_date_range_card
    var dateFormat: DateFormat? = null

    override fun newHolder(view: View): TripDateRangeCardHolder = TripDateRangeCardHolder(view)

    override fun isFor(item: Any): Boolean = item is TripDateRangeCardModel
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is TripDateRangeCardHolder

    // Returning spanCount makes the card fill a whole row in a grid layout.
    override fun getSpanSize(spanCount: Int): Int = spanCount

    override fun onBindHolder(holder: TripDateRangeCardHolder, item: TripDateRangeCardModel) {
        val context = holder.view.context.applicationContext
        if (null  == dateFormat)
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(context)

        holder.text.setOnClickListener { onPrimaryAction.invoke() }
        // The text alternates headings and dates, as start heading, start date, a dash, end
        // heading, end date, with dates in the device's medium date format.
        holder.text.text = "${context.getString(R.string.edit_trip_fragment_start_date_heading)} ${dateFormat?.format(item.startDate)}  -  ${context.getString(R.string.edit_trip_fragment_end_date_heading)} ${dateFormat?.format(item.endDate)}"
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    }

    open class TripDateRangeCardHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.place_list_date_range_card_text)
    }
}

/*
 * Binds a TripDay to a small date cell in a RecyclerView and marks it as checked when any of its
 * place-list items satisfies checkedPredicate. A checked day shows a filled circle and white text,
 * and an unchecked one shows a ring with text in the plugin color. The tinted drawables are cached
 * per color value, and the color setter drops the cached entries when the color changes. Tapping
 * the cell calls primaryAction with that day.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.Contexts
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.PlaceListToPlaceListItem
import java.text.SimpleDateFormat
import java.util.HashMap

@SuppressLint("UseSparseArrays")
class CheckableTripDayItemPlugin(
        val checkedPredicate: Predicate<PlaceListToPlaceListItem>,
        color: Int,
        val primaryAction: (TripDay) -> Unit
) : ItemPlugin<CheckableTripDayItemPlugin.CheckableTripDayItemHolder, TripDay> {

    override val layoutResId: Int
        get() = R.layout.checkable_trip_day_item

    override fun newHolder(view: View) = CheckableTripDayItemHolder(view)

    override fun isFor(item: Any) = item is TripDay

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is CheckableTripDayItemHolder

    var color = color
        set(value) {
            // Inside the setter, color still reads the old value, so the old color's entries are
            // dropped. For example, changing red to blue removes red, and blue is built on the
            // next bind.
            circleCache.remove(color)
            ringCache.remove(color)

            field = value
        }

    /**
     * "d" gives the day of the month, such as 7, and "EEE" gives the short weekday name, both in
     * the app language.
     */
    private val dayNumberFormat = SimpleDateFormat("d", LanguageManager.getInstance().appLanguage.locale)
    private val dayNameFormat = SimpleDateFormat("EEE", LanguageManager.getInstance().appLanguage.locale)

    /**
     * Keyed by color int, so every holder bound while one color is set shares the same two
     * drawable instances.
     */
    private val circleCache = HashMap<Int, Drawable>()
    private val ringCache = HashMap<Int, Drawable>()

    override fun getSpanSize(spanCount: Int) = 1

    override fun onBindHolder(holder: CheckableTripDayItemHolder, item: TripDay) {
        val context = holder.view.context
        val id = color

        // mutate() gives a drawable whose color filter does not spread to other users of the same
        // resource. SRC_IN paints the circle fully in the color.
        val circle = circleCache.get(id) ?: Contexts.drawable(context, R.drawable.bg_circle_tintable).mutate().also {
            it.setColorFilter(id, PorterDuff.Mode.SRC_IN)
            circleCache.put(id, it)
        }

        val ring = ringCache.get(id) ?: Contexts.drawable(context, R.drawable.bg_ring_tintable).mutate().also {
            it.setColorFilter(id, PorterDuff.Mode.MULTIPLY)
            ringCache.put(id, it)
        }

        // A day with no items is never checked, because any on an empty list is false.
        val isChecked = item.items.any { checkedPredicate.apply(it) }

        holder.primaryAction.setOnClickListener { primaryAction.invoke(item) }

        holder.dateFrame.setImageDrawable(if (isChecked) circle else ring)
        holder.dateDay.setTextColor(if (isChecked) Color.WHITE else id)
        holder.dateMonth.setTextColor(if (isChecked) Color.WHITE else id)

        // Without a date, the cell shows the ordinal, e.g. 3, over the capitalized day string.
        holder.dateDay.text = item.date?.let { dayNumberFormat.format(it) } ?: item.ordinal.toString()
        holder.dateMonth.text = item.date?.let { dayNameFormat.format(it) } ?: context.getString(R.string.day).capitalize()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

    }

    /**
     * Views are looked up once per holder, and a missing id fails at creation through the !!
     * assertion.
     */
    class CheckableTripDayItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val dateFrame = view.findViewById<ImageView>(R.id.date_frame)!!
        val primaryAction = view.findViewById<View>(R.id.primary_tap_detector)!!
        val dateDay = view.findViewById<TextView>(R.id.date_day)!!
        val dateMonth = view.findViewById<TextView>(R.id.date_month)!!
    }
}

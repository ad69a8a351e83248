/*
 * Renders a TripDay as a card in a RecyclerView through the ItemPlugin contract: newHolder builds
 * a TripDayCardHolder that looks up its views once, and onBindHolder fills them on every bind. The
 * mode sets the layout. TRIP_OVERVIEW takes one grid span, shows the options menu, makes the card
 * clickable and fills a nested horizontal list of item thumbnails. DAY_OVERVIEW spans the whole
 * row and hides all of these. One tinted circle drawable per color is cached and shared by all
 * bindings, and the last popup shown is kept so onViewRecycled can dismiss it while clearing the
 * home base image load.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.activities.tripplanner.TripDayCardPlugin.TripDayCardMode.DAY_OVERVIEW
import com.garsavex.activities.tripplanner.TripDayCardPlugin.TripDayCardMode.TRIP_OVERVIEW
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.extensions.android.context.Contexts
import com.garsavex.helpers.ImageItem
import com.garsavex.helpers.ImageItemPlugin
import com.garsavex.helpers.LanguageManager
import com.garsavex.view.GridSpacingItemDecoration

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat

/**
 * The callbacks default to no-ops, so a caller passes only the taps it handles. onDayOptionTap
 * receives the day and the id of the chosen menu item.
 */
class TripDayCardPlugin(
        val mode: TripDayCardMode,
        color: Int,
        private val onPrimaryAction: (TripDay) -> Unit = {},
        val onHomeBaseTap: (TripDay) -> Unit = {},
        val onDateTap: () -> Unit = {},
        private val onDayOptionTap: (TripDay, Int) -> Unit = { _, _ -> }
) : ItemPlugin<TripDayCardPlugin.TripDayCardHolder, TripDay> {

    // Keyed by tint color. The one drawable per color is shared as the background of every
    // holder's dateFrame and homeBaseImage.
    private val circleCache = HashMap<Int, Drawable>()
    // A single field shared by all holders, holding the most recently shown PopupMenu so
    // onViewRecycled can dismiss it.
    private var popUp:PopupMenu? = null
    // The setter drops the entry for the old color, so the next bind builds a fresh circle for the
    // new one. For example, changing red to blue removes the red entry, and getOrPut then creates
    // the blue one.
    var color: Int = color
        set(v) {
            circleCache.remove(field) // safe to try and remove: color is the key for the cache
            field = v
        }

    override val layoutResId = R.layout.trip_day_card

    override fun newHolder(view: View) = TripDayCardHolder(view)

    override fun isFor(item: Any) = item is TripDay

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TripDayCardHolder

    enum class TripDayCardMode {
        TRIP_OVERVIEW, DAY_OVERVIEW
    }

    // With spanCount 2, TRIP_OVERVIEW cards sit two per row, while a DAY_OVERVIEW card fills the
    // row on its own.
    override fun getSpanSize(spanCount: Int): Int {
        return when (mode) {
            TRIP_OVERVIEW -> 1
            DAY_OVERVIEW -> spanCount
        }
    }

    //dayName format in the current language
    private val dayNameFormat = SimpleDateFormat("EEEE", LanguageManager.getInstance().appLanguage.locale)
    // These formats are built once per plugin with the app locale read at construction. EEEE gives
    // the full weekday, d gives the unpadded day of the month and MMM gives the short month.
    private val dayNumberFormat = SimpleDateFormat("d", LanguageManager.getInstance().appLanguage.locale)
    private val monthNameFormat = SimpleDateFormat("MMM", LanguageManager.getInstance().appLanguage.locale)

    override fun onBindHolder(holder: TripDayCardHolder, item: TripDay) {
        val context = holder.view.context
        val appContext = context.applicationContext

        // date circle
        val circle = circleCache.getOrPut(color) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            Contexts.drawable(context, R.drawable.bg_circle_tintable).mutate()
                .also { it.setColorFilter(color, PorterDuff.Mode.SRC_IN) }
        }

        // The menu and its anchor are shown only in TRIP_OVERVIEW, and the anchor always copies
        // the menu's visibility.
        holder.menu.visibility = if(mode == TRIP_OVERVIEW) View.VISIBLE else View.GONE
        holder.menuAchor.visibility = holder.menu.visibility
        if(mode == TRIP_OVERVIEW) {
            holder.menu.setOnClickListener {
                // A new popup is built on each tap. Remove is disabled when the day's
                // deleteEnabled is false, and the chosen id goes to onDayOptionTap with the item
                // captured at this bind.
                PopupMenu(context, holder.menu).apply {
                    menuInflater?.inflate(R.menu.menu_card_place_list_item, menu)
                    val removeMenu = menu.findItem(R.id.action_remove)
                    removeMenu.isEnabled = item.deleteEnabled
                    setOnMenuItemClickListener {
                        onDayOptionTap(item, it.itemId)
                        true
                    }
                    show()
                    popUp = this
                }
            }
        }
        else holder.menu.setOnClickListener(null)
        // The else branches clear listeners, so a rebound holder never keeps a click handler from
        // an earlier bind.
        holder.rootContainer.isEnabled = mode == TRIP_OVERVIEW
        if(mode == TRIP_OVERVIEW) holder.rootContainer.setOnClickListener { onPrimaryAction(item)}
        else holder.rootContainer.setOnClickListener(null)
        // The home base and date overlays respond in both modes.
        holder.homeBaseImageOverlay.setOnClickListener { onHomeBaseTap(item) }
        holder.dateOverlay.setOnClickListener { onDateTap() }
        holder.dateFrame.background = circle
        val hasDate = item.date != null
        // With a date, the text is the weekday, a newline, then the ordinal label, for example
        // "Monday" above the label for day 3. Without a date, only the label is shown.
        holder.dayName.text =
                ""+
                (if(hasDate) dayNameFormat.format(item.date) + "\n" else "") +
                ""+
                context.getString(R.string.trip_planner_day_name, item.ordinal)
        // Either the unknown-date icon or the day and month texts are visible. The texts are
        // blanked when there is no date so a reused view shows no old date.
        holder.unknownDate.visibility = if(hasDate) View.GONE else View.VISIBLE
        holder.knownDateDay.text = if(hasDate) dayNumberFormat.format(item.date) else ""
        holder.knownDateDay.visibility = if(hasDate) View.VISIBLE else View.GONE
        holder.knownDateMonth.text = if(hasDate) monthNameFormat.format(item.date) else ""
        holder.knownDateMonth.visibility = if(hasDate) View.VISIBLE else View.GONE

        // home base
        val hasHomeBase = item.homeBase != null
        holder.homeBaseImage.borderColor = color
        holder.homeBaseImage.background = circle
        // With no home base the overlay shows an add-home icon. Otherwise an empty drawable lets
        // the photo underneath show through.
        holder.homeBaseImageOverlay.setImageResource(if (hasHomeBase) R.drawable.empty else R.drawable.ic_add_home_black_48dp)
        if (item.homeBase != null) {
            // When the helper returns a path, Glide loads it with a 300 ms crossfade and an error
            // placeholder. When it returns null, a bundled resource from the helper is shown
            // instead.
            TripPlannerDecorationHelper.getHeroImagePath(item.homeBase!!.placeListItem,
                    item.homeBase!!.placeList.guideId, appContext)
                    ?.let {
                        Glide.with(appContext)
                                .load(it)
                                .apply(RequestOptions().error(R.drawable.placeholder_photo_white_48dp))
                                .transition(DrawableTransitionOptions.withCrossFade(300))
                                .into(holder.homeBaseImage)
                    }
                    ?: holder.homeBaseImage.setImageResource(
                            TripPlannerDecorationHelper.getHeroImageResId(item.homeBase!!
                                    .placeListItem))
        } else holder.homeBaseImage.setImageResource(R.drawable.empty)

        // DAY_OVERVIEW hides the bottom row and skips the nested list entirely.
        if (mode == DAY_OVERVIEW) holder.bottomRow.visibility = View.GONE
        else {

            // items
            val itemsExist = item.items.isNotEmpty()
            // The thumbnail list and the empty message are mutually exclusive.
            holder.recyclerView.visibility = if (itemsExist) View.VISIBLE else View.GONE
            holder.emptyMessage.visibility = if (itemsExist) View.GONE else View.VISIBLE
            // A null layoutManager marks a holder whose nested list is not yet set up. Doing this
            // setup once keeps the spacing decoration from being added again on every bind. The
            // adapter's ImageItemPlugin gets the square thumbnail size as a width-height pair.
            if (holder.recyclerView.layoutManager == null) {
                holder.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager
                        .HORIZONTAL, false)
                holder.recyclerView.itemAnimator = DefaultItemAnimator()
                holder.recyclerView.addItemDecoration(GridSpacingItemDecoration(1,
                        Contexts.dimensionPx(context, R.dimen.padding_regular_narrow), false, 2))
                holder.recyclerView.adapter =
                        RecyclerViewItemPluginAdapter(context, ImageItemPlugin(Contexts
                                .dimensionPx
                                (context, R
                                        .dimen.square_size_list_item_thumbnail).let { it to it }))
            }
            (holder.recyclerView.adapter as RecyclerViewItemPluginAdapter).also {
                // Each entry becomes a PathImageItem when a hero path exists, and a
                // ResourceImageItem otherwise. The whole list is replaced and then redrawn through
                // notifyDataSetChanged on the adapter returned by also.
                it.setData(item.items.map {
                    (TripPlannerDecorationHelper.getHeroImagePath(it.placeListItem, it.placeList
                            .guideId, appContext))?.let { path -> ImageItem.PathImageItem(path) }
                            ?: ImageItem.ResourceImageItem(TripPlannerDecorationHelper
                                    .getHeroImageResId(it.placeListItem))
                })
            }.notifyDataSetChanged()
        }
    }

    // Clearing the Glide request stops a late image from landing in a view that has since been
    // rebound to another day.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TripDayCardHolder) {
            val context = holder.view.context
            val appContext = context.applicationContext
            Glide.with(appContext).clear(holder.homeBaseImage)
        }
       popUp?.dismiss()
    }

    // Every view is resolved once with !!, so a layout missing any of these ids fails as soon as
    // the holder is built. The white tint on unknownDate and homeBaseImageOverlay is applied here
    // once rather than on each bind.
    class TripDayCardHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val rootContainer: View = view.findViewById<View>(R.id.root_container)!!
        val dateFrame: ImageView = view.findViewById<ImageView>(R.id.date_frame)!!
        val dateOverlay: View = view.findViewById<View>(R.id.date_overlay)!!
        val unknownDate: ImageView = view.findViewById<ImageView>(R.id.unknown_date)!!.apply {
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        val knownDateDay: TextView = view.findViewById<TextView>(R.id.known_date_day)!!
        val knownDateMonth: TextView = view.findViewById<TextView>(R.id.known_date_month)!!
        val dayName: TextView = view.findViewById<TextView>(R.id.day_name)!!
        val homeBaseImage: CircleImageView = view.findViewById<CircleImageView>(R.id.home_base_image)!!
        val homeBaseImageOverlay: ImageView = view.findViewById<ImageView>(R.id.home_base_image_overlay)!!.apply {
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        val bottomRow: View = view.findViewById<View>(R.id.bottom_row)!!
        val recyclerView: RecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        val emptyMessage: TextView = view.findViewById<TextView>(R.id.empty_message)!!
        val menu: ImageView = view.findViewById<ImageView>(R.id.menu)!!
        val menuAchor: View = view.findViewById<View>(R.id.menu_achor)!!
    }
}

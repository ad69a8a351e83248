/*
 * Binds each TripPlace to a card view in a RecyclerView list through the ItemPlugin contract.
 * newHolder looks up the card's child views once, and onBindHolder then restyles all of them for
 * each bind, because holders are reused between items. The card's look depends on whether the
 * place is the home base, whether it is a custom pin, and whether a POI is attached. A hero image
 * URL is loaded with Glide, and a spinner shows until the load finishes. The popUp field and
 * onViewRecycled work together: the open popup menu is dismissed and any pending image request is
 * cleared when a view is recycled.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.Contexts
import com.garsavex.models.PlaceListItemDataType

import android.graphics.drawable.Drawable

/**
 * color fills the home-base card background and tints custom-pin icons. Both callbacks default to
 * no-ops, so a caller can leave out either one.
 */
class TripPlaceCardPlugin(
        var color: Int,
        private val onPrimaryAction: (place: TripPlace) -> Unit = {},
        internal val onPlaceOptionTap: (place: TripPlace, optionItemId: Int) -> Unit = { _, _ -> }
) : ItemPlugin<TripPlaceCardPlugin.TripPlaceCardHolder, TripPlace> {

    override val layoutResId: Int = R.layout.place_list_item_card

    override fun newHolder(view: View) = TripPlaceCardHolder(view)

    override fun isFor(item: Any): Boolean = item is TripPlace

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TripPlaceCardHolder

    // Every card takes one column, whatever spanCount the grid has.
    override fun getSpanSize(spanCount: Int) = 1

    override fun onBindHolder(holder: TripPlaceCardHolder, item: TripPlace) {
        val context = holder.view.context
        val appContext = context.applicationContext

        // Listeners are set again on each bind so that a reused holder reports the item it now
        // shows, not an earlier one.
        holder.primaryTap.setOnClickListener { onPrimaryAction(item) }
        holder.menu.setOnClickListener {
            // A new menu is built on every tap. The popUp field belongs to the plugin, not to a
            // holder, so it keeps only the menu opened most recently from any card.
            popUp = PopupMenu(context, holder.menu).also {
                it.menuInflater?.inflate(R.menu.menu_card_place_list_item, it.menu)
                it.setOnMenuItemClickListener {
                    onPlaceOptionTap(item, it.itemId)
                    // Returning true marks the menu click as handled.
                    true
                }
                it.show()
            }
        }

        // Home-base cards get the plugin color with white text. Other cards are transparent with
        // dark grey text and a grey-tinted menu button.
        holder.contentContainer.setBackgroundColor(if (item.isHomeBase) color else Color.TRANSPARENT)
        holder.title.setTextColor(
                Contexts.color(context,
                        if (item.isHomeBase) {
                            android.R.color.white
                        } else {
                            R.color.darker_grey
                        }
                )
        )
        // This copies the color that was just set on the title, so it must run after the title
        // color call.
        holder.subtitle.setTextColor(holder.title.currentTextColor)
        if (item.isHomeBase) {
            holder.menu.setBackgroundResource(R.drawable.selector_overlay_dark)
            holder.menu.clearColorFilter()
        } else {
            holder.menu.setBackgroundResource(R.drawable.selector_overlay_light)
            holder.menu.setColorFilter(Contexts.color(context, R.color.medium_grey))
        }

        // The grey backdrop is set again on every bind, because a failed load in an earlier bind
        // may have made it transparent.
        holder.imageContainer.setBackgroundColor(Contexts.color(context, R.color.lighter_grey))

        // A location entry without a POI is shown as unavailable.
        holder.unavailable.visibility =
                if (item.mapping.placeListItem.isLocation && item.poi == null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

        val heroImageUrl: String? = TripPlannerDecorationHelper.getHeroImagePath(
                item.mapping.placeListItem,
                item.mapping.placeList.guideId,
                context)
        val heroImageRes: Int = TripPlannerDecorationHelper.getHeroImageResId(
                item.mapping.placeListItem)

        // The spinner is hidden first so that a card without a URL does not keep a spinner left
        // over from the holder's earlier item.
        holder.imageLoading.visibility = View.GONE
        if (heroImageUrl != null) {
            holder.imageLoading.visibility = View.VISIBLE
            // The application context ties the request to the app's lifecycle rather than the
            // activity's. onViewRecycled clears it through the same context.
            Glide.with(appContext)
                    .load(heroImageUrl)
                    .apply(
                            RequestOptions()
                                    .error(R.drawable.placeholder_photo_white_48dp))
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
                            holder.imageLoading.visibility = View.GONE
                            // Returning false lets Glide go on to set the drawable and run the
                            // cross-fade.
                            return false
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // On failure the grey backdrop is removed so the error placeholder
                            // appears on a clear background.
                            holder.imageContainer.setBackgroundColor(Color.TRANSPARENT)
                            holder.imageLoading.visibility = View.GONE
                            return false
                        }
                    })
                    .into(holder.heroImage)
        }
        holder.title.text = item.mapping.placeListItem.getStringData(PlaceListItemDataType.NAME)
        // The first matching case wins. A POI's category name comes first, then the pin label for
        // custom pins, and otherwise the subtitle is blank.
        holder.subtitle.text = when {
            item.poi != null -> {
                item.poi.categorySubName
            }

            item.mapping.placeListItem.isCustomPin -> {
                context.getString(R.string.common_pin)
            }

            else -> {
                ""
            }
        }

        // R.drawable.empty works as a "no local image" marker. Only other resources are applied to
        // the hero image.
        if (heroImageRes != R.drawable.empty) {
            holder.heroImage.setImageResource(heroImageRes)
        }

        // Inside this block, isCustomPin is read from item.mapping.placeListItem.
        with(item.mapping.placeListItem) {
            if (isCustomPin) {
                // The pin icon is tinted with the plugin color, the same color used for the
                // home-base background.
                holder.mapIcon.setColorFilter(color)
                holder.mapIcon.setImageResource(
                        TripPlannerDecorationHelper.getCustomPinIconResId(
                                item.mapping.placeListItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID)
                        )
                )
                holder.mapShape.setImageResource(
                        TripPlannerDecorationHelper.getMapShapeResId(item.mapping.placeListItem)
                )
                holder.mapShape.visibility = View.VISIBLE
                holder.mapIcon.visibility = View.VISIBLE
            } else {
                // Non-pin cards hide both views and blank the icon, so a reused holder does not
                // show an earlier item's pin.
                holder.mapShape.visibility = View.GONE
                holder.mapIcon.visibility = View.GONE
                holder.mapIcon.setImageResource(R.drawable.empty)
            }
        }
    }

    // Holds the most recently shown menu so onViewRecycled can dismiss it. It is null until the
    // first tap.
    internal var popUp: PopupMenu? = null

    // Any open menu is dismissed, whichever card it came from. The Glide request is also cleared
    // so a late result cannot land in a view that now shows another item.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        popUp?.dismiss()
        if (holder is TripPlaceCardHolder) {
            val context = holder.view.context
            Glide.with(context.applicationContext).clear(holder.heroImage)
        }
    }

    // Looks up each child view once when the holder is created, so binds reuse the saved
    // references.
    class TripPlaceCardHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val imageContainer: View =
                view.findViewById(R.id.PlaceListItemCard_ImageContainer)
        val heroImage: ImageView =
                view.findViewById(R.id.PlaceListItemCard_HeroImage)
        val imageLoading: ProgressBar =
                view.findViewById(R.id.PlaceListItemCard_ImageLoadingIndicator)
        val mapShape: ImageView =
                view.findViewById(R.id.PlaceListItemCard_MapShape)
        val mapIcon: ImageView =
                view.findViewById(R.id.PlaceListItemCard_MapIcon)

        val contentContainer: View =
                view.findViewById(R.id.PlaceListItemCard_ContentContainer)

        val title: TextView =
                view.findViewById(R.id.PlaceListItemCard_Title)
        val subtitle: TextView =
                view.findViewById(R.id.PlaceListItemCard_Subtitle)

        val primaryTap: View =
                view.findViewById(R.id.PlaceListItemCard_PrimaryTapDetector)
        val menu: ImageView =
                view.findViewById(R.id.PlaceListItemCard_PopupMenuButton)
        val unavailable: TextView =
                view.findViewById(R.id.PlaceListItemCard_UnavailableOverlay)
    }
}

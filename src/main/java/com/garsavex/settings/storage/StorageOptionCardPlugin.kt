/*
 * Renders StorageOption items as full-width RecyclerView cards through the ItemPlugin contract.
 * Colors and drawables sit in plugin fields filled by newHolder, so onBindHolder depends on
 * newHolder having run first. Each bind reflects the option's state, and tapping an unselected
 * card reports it through onPrimaryAction.
 */
package com.garsavex.settings.storage

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.Contexts
import com.garsavex.helpers.StringUtils

class StorageOptionCardPlugin(private val onPrimaryAction: (StorageOption) -> Unit) : ItemPlugin<StorageOptionCardPlugin.StorageOptionCardHolder, StorageOption> {

    var colorAccent = -1
    private var colorDestructive = -1
    private var colorMediumGrey = -1
    private var colorLightGrey = -1
    /**
     * As a lateinit, reading it before the first newHolder call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selected: Drawable
    private lateinit var selectedRemoved: Drawable

    override val layoutResId: Int
        get() = R.layout.storage_option_card

    override fun isFor(item: Any): Boolean {
        return item is StorageOption
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is StorageOptionCardHolder
    }

    /**
     * Returning the whole span count makes each card fill a full grid row.
     */
    override fun getSpanSize(spanCount: Int): Int {
        return spanCount
    }

    override fun newHolder(view: View): StorageOptionCardHolder {
        // Colors and drawables are resolved once, when the first holder is created
        if (colorAccent == -1) {
            // Only colorAccent is tested, so the other five values are resolved here alongside it
            // and never on their own.
            colorAccent = Contexts.color(view.context, R.color.color_accent)
            colorDestructive = Contexts.color(view.context, R.color.color_destructive)
            colorMediumGrey = Contexts.color(view.context, R.color.medium_grey)
            colorLightGrey = Contexts.color(view.context, R.color.lighter_grey)
            selected = Contexts.drawable(view.context, R.drawable.ic_check_circle_accent)
            selectedRemoved = Contexts.drawable(view.context, R.drawable.ic_warning_destructive_48dp)
        }
        return StorageOptionCardHolder(view)
    }

    override fun onBindHolder(holder: StorageOptionCardHolder, item: StorageOption) {
        if (item.selected) {
            holder.view.setBackgroundColor(colorLightGrey)
        } else {
            holder.view.setBackgroundResource(R.drawable.selector_overlay_light)
        }
        // The listener is replaced on every bind; selected cards ignore taps, so onPrimaryAction
        // only receives unselected options.
        holder.view.setOnClickListener({
            if (!item.selected) {
                onPrimaryAction(item)
            }
        })
        holder.icon.setImageResource(if (item.removable) R.drawable.ic_sd_storage_white_24dp else R.drawable.ic_storage_white_24dp)
        // Precedence is removed, then selected, then default: a removed selected option gets the
        // destructive tint, not the accent.
        holder.icon.setColorFilter(if (item.removed) colorDestructive else if (item.selected) colorAccent else colorMediumGrey)
        // With known capacity, usage is appended: capacity 1000 and free 250 give used 750, and
        // 750 and 1000 go through getReadableFileSize with pattern "#,##0.#" into
        // common_used_of_format.
        holder.name.text = if (!item.areUsableBytesKnown) item.name
        else "${item.name} (${holder.view.context.getString(R.string.common_used_of_format
                , StringUtils.getReadableFileSize(
                item.capacityBytes - item.freeBytes, "#,##0.#")
                , StringUtils.getReadableFileSize(item.capacityBytes, "#,##0.#"))})"
        holder.path.text = item.path
        holder.name.setTextColor(if (item.removed) colorDestructive else Color.BLACK)
        // INVISIBLE rather than GONE keeps the check mark's space reserved in unselected cards.
        holder.checked.visibility = if (item.selected) View.VISIBLE else View.INVISIBLE
        // A removed but selected option shows the warning drawable instead of the check circle.
        holder.checked.setImageDrawable(if (item.removed) selectedRemoved else selected)
    }

    class StorageOptionCardHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes construction throw if the inflated layout lacks any of these four ids.
         */
        val name: TextView = view.findViewById<TextView>(R.id.name)!!
        val path: TextView = view.findViewById<TextView>(R.id.path)!!
        val icon: ImageView = view.findViewById<ImageView>(R.id.icon)!!
        val checked: ImageView = view.findViewById<ImageView>(R.id.checked)!!
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

    }
}

/*
 * Adapts a heterogeneous item list to RecyclerView by delegating each view type to an ItemPlugin.
 * The plugin's index in the constructor list serves as the view type. getItemViewType picks the
 * plugin, onCreateViewHolder inflates that plugin's layout, and onBindViewHolder looks the plugin
 * up again to bind. Span sizes and recycling go through the same plugin list.
 */
package com.garsavex.adapters

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class RecyclerViewItemPluginAdapter(activityContext: Context,
                                    vararg plugins: ItemPlugin<*, *>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<Any>()
    val inflater: LayoutInflater
    val immutablePlugins: List<ItemPlugin<*, *>> = plugins.toList()

    init {
        inflater = LayoutInflater.from(activityContext)!!
        // Stable ids come from getItemId, which uses each item's hashCode, so equal items share an
        // id.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the index returned by getItemViewType.
        val plugin = immutablePlugins[viewType]
        val view = inflater.inflate(plugin.layoutResId, parent, false)
        return plugin.newHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val plugin = immutablePlugins[getItemViewType(position)]
        plugin.bindHolder(holder, items[position])
    }

    fun setData(items: List<Any>) {
        this.items.clear()
        this.items.addAll(items)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // The first plugin in constructor order that accepts the item wins; -1 means no plugin
        // matched.
        for ((i, type) in immutablePlugins.withIndex()) {
            if (type.isFor(items[position])) {
                return i
            }
        }
        return -1
    }

    fun newSpanSizeLookup(spanCount: Int): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions outside the current items take a single span.
                if (position < 0 || position >= itemCount) return 1
                return immutablePlugins[getItemViewType(position)].getSpanSize(spanCount)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return items[position].hashCode().toLong()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
        for (plugin in immutablePlugins) {
            // Only the first plugin that claims the holder is told about recycling.
            if (plugin.isFor(holder!!)) {
                // call this only on the plugin that handles the holder
                plugin.onViewRecycled(holder)
                break
            }
        }
        super.onViewRecycled(holder)
    }
}

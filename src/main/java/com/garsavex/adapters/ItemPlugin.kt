/*
 * Defines a view-type plugin that creates, binds and recycles its own ViewHolder type, chooses the
 * items and holders it handles, and reports its grid span.
 */
package com.garsavex.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

interface ItemPlugin<S : RecyclerView.ViewHolder, in T : Any> {
    /**
     * Unchecked casts: a caller must route only holders and items this plugin's isFor accepts.
     */
    @Suppress("UNCHECKED_CAST")
    fun bindHolder(holder: RecyclerView.ViewHolder, item: Any) {
        onBindHolder(holder as S, item as T)
    }

    fun getSpanSize(spanCount: Int): Int

    fun isFor(item: Any): Boolean

    fun isFor(holder: RecyclerView.ViewHolder): Boolean

    fun onBindHolder(holder: S, item: T)

    fun newHolder(view: View): S
    val layoutResId: Int
    fun onViewRecycled(holder: RecyclerView.ViewHolder)
}

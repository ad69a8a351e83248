/*
 * Shows ImageItem entries in a RecyclerView cell built from the circular_image layout, with a
 * fixed width and height. isFor lets callers match this plugin to items and holders. newHolder
 * wraps the view in an ImageItemHolder. onBindHolder sizes the image view, then shows a drawable
 * resource directly or loads a path through Glide, with a placeholder if the load fails.
 * onViewRecycled clears any pending Glide request before the view is reused.
 */
package com.garsavex.helpers

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class ImageItemPlugin(val dimensions: kotlin.Pair<Int, Int>)
    : ItemPlugin<ImageItemPlugin.ImageItemHolder, ImageItem> {

    override val layoutResId = R.layout.circular_image

    override fun bindHolder(holder: RecyclerView.ViewHolder, item: Any) =
            super.bindHolder(holder, item)

    override fun newHolder(view: View) = ImageItemHolder(view)

    override fun onBindHolder(holder: ImageItemHolder, item: ImageItem) {
        with (holder.image) {
            // The first value of dimensions is the width and the second is the height, both set in
            // pixels on the view's existing layout params.
            layoutParams.width = dimensions.first
            layoutParams.height = dimensions.second

            when (item) {
                is ImageItem.ResourceImageItem -> holder.image.setImageResource(item.resId)
                is ImageItem.PathImageItem -> Glide.with(context.applicationContext)
                        .load(item.path)
                        .apply(RequestOptions().error(R.drawable.placeholder_photo_white_48dp))
                        .into(holder.image)
            }
        }
    }

    override fun isFor(item: Any) = item is ImageItem
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is ImageItemHolder
    /**
     * Returning the whole span count makes each image take a full row of a grid.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ImageItemHolder) {
            // Clearing the request stops a late Glide load from showing an old image in a reused
            // view.
            Glide.with(holder.view.context.applicationContext).clear(holder.image)
        }
    }

    class ImageItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById<ImageView>(R.id.image)!!
    }
}

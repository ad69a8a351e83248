/*
 * Tells an image given by resource id apart from one given by path string.
 */
package com.garsavex.helpers

sealed class ImageItem {

    data class ResourceImageItem(val resId: Int) : ImageItem()

    data class PathImageItem(val path: String) : ImageItem()
}

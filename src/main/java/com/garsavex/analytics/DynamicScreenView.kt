/*
 * A screen view whose name is supplied at construction.
 */
package com.garsavex.analytics

data class DynamicScreenView(private val mScreenName: String) : ScreenView {

    override fun getScreenName(): String = mScreenName
}

/*
 * A focus listener that, one second after a registered view gains focus, finds the view's ancestor
 * row inside the scroll view's content and smooth-scrolls to that row's top. The content child is
 * captured at construction, so the ScrollView must already contain it.
 */
package com.garsavex.view

import android.view.View
import android.widget.ScrollView

/**
 * Scrolls to make focused view visible in given ScrollView
 */
class ScrollViewFocusScroller(private val scrollView: ScrollView) : View.OnFocusChangeListener {

    private val scrollViewChild: View = scrollView.getChildAt(0)

    /**
     * Attaches the Focus Scroller to the given view
     */
    fun listenTo(view: View) {
        view.onFocusChangeListener = this
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            // Scroll after a delay
            scrollView.postDelayed({
                if (v != null) {
                    getScrollViewGrandchild(v)?.let {
                        scrollView.smoothScrollTo(0, it.top)
                    }
                }
            }, 1000L)
        }
    }

    private fun getScrollViewGrandchild(view: View): View? {
        val parentView = view.parent as? View
        // The walk stops when the parent is the content child, or when the parent sits directly
        // under the content child with a top of 0. In either case the current view is returned.
        if (parentView != scrollViewChild
                && (parentView?.parent != scrollViewChild || parentView?.top != 0)) {
            if (parentView != null) {
                return getScrollViewGrandchild(parentView)
            }
        } else {
            return view
        }
        // Returned when the chain reaches a parent that is not a View before matching.
        return null
    }
}

/*
 * Reveals the fab with a circular animation on its first pre-draw pass, once its on-screen bounds
 * are known; a 56 by 56 fab opens from (28, 28) with radius 56.
 */
package com.garsavex.helpers.filtering

import android.graphics.Rect
import android.support.design.widget.FloatingActionButton
import android.view.ViewTreeObserver

import com.garsavex.helpers.ViewHelper

internal class FabShowPreDrawListener(private val fab: FloatingActionButton) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {

        // Removing itself first makes the reveal run only once instead of on every frame.
        fab.viewTreeObserver.removeOnPreDrawListener(this)
        val fabRect = Rect()
        fab.getGlobalVisibleRect(fabRect)
        ViewHelper.createCircularRevealWithFadeFallback(
            fab,
            true,
            fabRect.width() / 2,
            fabRect.height() / 2,
            maxOf(fabRect.width(), fabRect.height()).toFloat(),
            300
        )
            .start()
        // Returning false cancels this frame's draw, so the fab is next drawn with the animation
        // started.
        return false

    }
}

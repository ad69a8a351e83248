/*
 * Activities holds static helpers that act on a passed-in Activity. lockOrientation reads the
 * display's current size and rotation and pins requestedOrientation to what the screen shows now.
 * unlockOrientation gives rotation back to the user setting. The two transition helpers replace
 * the pending activity animation.
 */
package com.garsavex.extensions.android.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.support.annotation.IdRes
import android.view.Surface
import android.view.View

import com.garsavex.R

/**
 * Find a view that was identified by the id attribute from the XML.
 *
 * @param id view's id attribute
 * @return view object
 */
private fun <T: View> Activity.find(@IdRes id: Int): T {
    return findViewById<T>(id)
}

object Activities {

@JvmStatic
fun lockOrientation(activity: Activity): Unit = with(activity) {
    val displaySize = Point()
    // getSize reports the size in the current rotation, so comparing width with height tells which
    // side is longer right now.
    windowManager.defaultDisplay.getSize(displaySize)
    val heightInitial = displaySize.y
    val widthInitial = displaySize.x

    // Rotation is measured from the device's natural orientation, so together with the longer side
    // it picks one of four fixed orientations.
    when (windowManager.defaultDisplay.rotation) {
        // A 1920x1080 screen at ROTATION_90 gives LANDSCAPE, while 1080x1920 at ROTATION_90 gives
        // REVERSE_PORTRAIT.
        Surface.ROTATION_90 ->
            requestedOrientation = when (widthInitial > heightInitial) {
                true -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }

        Surface.ROTATION_180 ->
            requestedOrientation = when (heightInitial > widthInitial) {
                true -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }

        Surface.ROTATION_270 ->
            requestedOrientation = when (widthInitial > heightInitial) {
                true -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

        else -> // Surface.ROTATION_0
            requestedOrientation = when (heightInitial > widthInitial) {
                true -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
    }
}

@JvmStatic
fun unlockOrientation(activity: Activity): Unit = with(activity) {
    // USER undoes lockOrientation by following the user's rotation preference again.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
}

@JvmStatic
fun transitionSlideUp(activity: Activity): Unit = with(activity) {
    // This only takes effect when called right after startActivity or finish.
    overridePendingTransition(R.anim.an_slide_in_bottom, R.anim.an_fade_out_partial)
}

@JvmStatic
fun transitionSlideDown(activity: Activity): Unit = with(activity) {
    overridePendingTransition(R.anim.an_fade_in_partial, R.anim.an_slide_out_bottom)
}
}

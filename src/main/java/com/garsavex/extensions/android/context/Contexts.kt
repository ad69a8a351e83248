package com.garsavex.extensions.android.context

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.widget.Toast

object Contexts {

/**
 * Toast message with duration flag and app context escalation.
 *
 * @param text  message text to be displayed
 * @param isLong  long toast duration if true, otherwise short
 * @param appContext  toast with app context
 */
@JvmStatic
fun toast(context: Context, text: String, isLong: Boolean, appContext: Boolean): Unit = with(context) {
    val duration = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    // The if expression yields the Toast, so show() runs once for either branch. appContext builds
    // the toast from applicationContext instead of this Context.
    if (appContext) {
        Toast.makeText(applicationContext, text, duration)
    } else {
        Toast.makeText(this, text, duration)
    }.show()
}

/**
 * Toast message with duration flag and application context escalation.
 *
 * @param textResId string resource id of message text to be displayed
 * @param isLong long toast duration if true, otherwise short
 * @param appContext display toast with app context
 */
@JvmStatic
fun toast(context: Context, @StringRes textResId: Int, isLong: Boolean, appContext: Boolean): Unit = with(context) {
    val duration = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    if (appContext) {
        // getString throws Resources.NotFoundException for an unknown id.
        Toast.makeText(applicationContext, getString(textResId), duration)
    } else {
        Toast.makeText(this, getString(textResId), duration)
    }.show()
}

/**
 * Get color value from a resource id.
 *
 * @param colorResId resource id of the color
 * @return color value
 */
@JvmStatic
fun color(context: Context, @ColorRes colorResId: Int): Int = ContextCompat.getColor(context, colorResId)

/**
 * Get drawable from a resource id.
 *
 * @param drawableResId resource id of the drawable
 * @return drawable
 */
@JvmStatic
fun drawable(context: Context, @DrawableRes drawableResId: Int): Drawable = ContextCompat.getDrawable(context, drawableResId)

/**
 * Get pixel dimension from a resource id.
 *
 * @param dimensionResId resource id of the dimension
 * @return size value
 */
@JvmStatic
fun dimensionPx(context: Context, @DimenRes dimensionResId: Int): Int = context.resources.getDimensionPixelSize(dimensionResId)

/**
 * Convert pixels to DP.
 *
 * @param px value in pixels
 * @return value in DP
 */
@JvmStatic
fun pxToDp(context: Context, px: Int) : Float = px / context.resources.displayMetrics.density

/**
 * Convert DP to pixels.
 *
 * @param dp value in DP
 * @return value in pixels
 */
@JvmStatic
fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).toInt()
}

/**
 * Get intent to start the specified activity class.
 *
 * @return intent object
 */
private inline fun <reified T: Activity> Context.intent(): Intent {
    // T is reified, so the class is taken from the call site, and the function must stay inline.
    return Intent(this, T::class.java)
}

/**
 * Start an activity of the specified class with data.
 *
 * @param flags intent flags
 * @param extras intent data
 */
private inline fun <reified T: Activity> Context.start(flags: Int = 0, extras: Bundle = Bundle.EMPTY) {
    val intent = Intent(this, T::class.java).apply {
        // This assignment replaces any existing flags, and the default 0 sets none. A start from a
        // Context that is not an Activity may be rejected unless FLAG_ACTIVITY_NEW_TASK is passed.
        this.flags = flags
        // The Bundle.EMPTY default adds no extras.
        putExtras(extras)
    }

    startActivity(intent)
}

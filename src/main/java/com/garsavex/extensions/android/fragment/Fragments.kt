package com.garsavex.extensions.android.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.View

import com.garsavex.extensions.android.context.Contexts

/**
 * Find a view that was identified by the id attribute from the XML.
 *
 * @param id view's id attribute
 * @return view object
 */
private fun <T: View> Fragment.find(@IdRes id: Int): T? {
    // This is null before onCreateView and after onDestroyView, so callers must handle a missing
    // view.
    return view?.findViewById(id)
}

/**
 * Toast message with optional duration parameter and application context escalation.
 *
 * @param text  message text to be displayed
 * @param isLong  this flag sets toast duration to a long period of time, otherwise the duration
 * of the toast message defaults to short period of time.
 * @param appContext  toast this message using the application context instead of the activity context.
 */
fun Fragment.toast(text: String, isLong: Boolean = false, appContext: Boolean = false) {
    // Needs the fragment attached. Otherwise activity is null, and the non-null receiver of
    // Context.toast fails at runtime.
    Contexts.toast(activity, text, isLong, appContext)
}

/**
 * Toast message with optional duration parameter and application context escalation.
 *
 * @param textResId string resource id of message text to be displayed
 * @param isLong this flag sets toast duration to a long period of time, otherwise the duration
 * of the toast message defaults to short period of time.
 * @param appContext display toast with application context
 */
fun Fragment.toast(@StringRes textResId: Int, isLong: Boolean = false, appContext: Boolean = false) {
    Contexts.toast(activity, textResId, isLong, appContext)
}

/**
 * Get color value from a resource id.
 *
 * @param colorResId resource id of the color
 * @return color value
 */
fun Fragment.color(@ColorRes colorResId: Int): Int = Contexts.color(activity, colorResId)

/**
 * Get drawable from a resource id.
 *
 * @param drawableResId resource id of the drawable
 * @return drawable
 */
fun Fragment.drawable(@DrawableRes drawableResId: Int): Drawable = ContextCompat.getDrawable(activity,
        drawableResId)

/**
 * Get pixel dimension from a resource id.
 *
 * @param dimensionResId resource id of the dimension
 * @return size value
 */
fun Fragment.dimensionPx(@DimenRes dimensionResId: Int): Int = resources.getDimensionPixelSize(dimensionResId)

/**
 * Convert pixels to DP.
 *
 * @param px value in pixels
 * @return value in DP
 */
fun Fragment.pxToDp(px: Int) : Float = px / resources.displayMetrics.density

/**
 * Convert DP to pixels.
 * @param dp value in DP
 * @return value in pixels
 */
fun Fragment.dpToPx(dp: Float) : Int = (dp * resources.displayMetrics.density).toInt()

/**
 * Restore data from a fragment state bundle, or start arguments.
 *
 * @param key data key
 * @param savedInstanceState fragment state object
 * @return data from fragment state, otherwise data from fragment arguments, otherwise null
 */
private inline fun <reified T> Fragment.restore(key: String, savedInstanceState: Bundle?): T? {
    return when {
        // A key present in savedInstanceState wins even when its value is null, and arguments are
        // not consulted then. T is reified, so the cast is checked: a stored value of another
        // class throws ClassCastException.
        savedInstanceState?.containsKey(key) ?: false -> savedInstanceState?.get(key) as T?

        arguments != null -> arguments.get(key) as T?
        else -> null
    }
}

/**
 * Restore data from a fragment state bundle, or start arguments.
 *
 * @param key data key
 * @param savedInstanceState fragment state object
 * @param default default object
 * @return data from fragment state, otherwise data from fragment arguments, otherwise default object.
 */
private inline fun <reified T> Fragment.restore(key: String, savedInstanceState: Bundle?, default: T?): T? {
    return when {
        // Here a present-but-null saved value falls back to default, never to the arguments value.
        savedInstanceState?.containsKey(key) ?: false -> savedInstanceState?.get(key) as T? ?: default

        // A key absent from arguments also yields default.
        arguments != null -> arguments.get(key) as T? ?: default
        else -> default
    }
}

/**
 * Start an activity of the specified class with data.
 *
 * @param startFromActivity if true, start the activity from the fragment's parent activity
 * instead of the fragment.
 * @param flags intent flags
 * @param extras intent data
 */
private inline fun <reified T: Activity> Fragment.start(startFromActivity: Boolean = false, flags: Int = 0, extras: Bundle = Bundle.EMPTY) {
    activity.apply {
        // Inside activity.apply, this is the activity, so the Intent is built against it.
        val intent = Intent(this, T::class.java).apply {
            this.flags = flags
            putExtras(extras)
        }

        // this@start is the Fragment, while plain this would be the activity.
        if (startFromActivity) this.startActivity(intent)
        else this@start.startActivity(intent)
    }
}

/**
 * Run an action on the UI thread.
 *
 * @param action function to be executed on the UI thread.
 */
fun Fragment.runOnUiThread(action: () -> Unit) {
    // The action is dropped silently when the fragment is detached. On the UI thread the activity
    // runs it at once; from any other thread it is posted.
    activity?.runOnUiThread { action() }
}

/*
 * Posts an action to a View after a delay given in any time unit.
 */
package com.garsavex.extensions.android.view

import android.view.View
import java.util.concurrent.TimeUnit

private fun <T : View> View.find(id: Int) = findViewById<T>(id)

fun View.post(delay: Long = 0, timeUnit: TimeUnit = TimeUnit.MILLISECONDS, action: () -> Unit): Boolean {
    // A zero delay still goes through postDelayed; its Boolean result is returned unchanged.
    return postDelayed(action, TimeUnit.MILLISECONDS.convert(delay, timeUnit))
}

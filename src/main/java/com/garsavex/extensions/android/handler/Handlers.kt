/*
 * Posts an action to a Handler: at once when the delay is zero or less, otherwise after converting
 * the delay to milliseconds.
 */
package com.garsavex.extensions.android.handler

import android.os.Handler
import java.util.concurrent.TimeUnit

object Handlers {

@JvmStatic
fun post(handler: Handler, delay: Long = 0, timeUnit: TimeUnit = TimeUnit.MILLISECONDS, action: () -> Unit): Unit = with(handler) {
    if (delay <= 0) {
        post(action)
    } else {
        postDelayed(action, TimeUnit.MILLISECONDS.convert(delay, timeUnit))
    }
}
}

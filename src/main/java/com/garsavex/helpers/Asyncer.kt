/*
 * Runs work on the CommonPool background dispatcher and either hands control or a result to the UI
 * dispatcher, or wraps a background Callable as a Java Future.
 */
package com.garsavex.helpers

import java.util.concurrent.Callable
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

object Asyncer {
    @JvmOverloads
    @Suppress("MemberVisibilityCanBePrivate")
    @JvmStatic
    fun doAsync(async: Runnable, ui: Runnable? = null): Job = launch(CommonPool) {
        async.run()
        // The UI callback is optional; when null, only the background work runs.
        if(ui != null)
            launch(UI) { ui.run() }
    }

    @JvmStatic
    fun <S> doAsync(async: Callable<S>, ui: Consumer<in S>): Job = launch(CommonPool) {
        val result = async.call()
        launch(UI) { ui.consume(result) }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmStatic
    fun <S> doAsync(async: Callable<S>): DeferredFuture<S> = DeferredFuture(async(CommonPool) { async.call() })
}

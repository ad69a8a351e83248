/*
 * Adapts a coroutine Deferred to java.util.concurrent.Future so blocking callers can wait on it;
 * both get overloads block the calling thread through runBlocking until the deferred completes.
 */
package com.garsavex.helpers

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.runBlocking
import kotlinx.coroutines.experimental.withTimeout

class DeferredFuture<T>(deferred: Deferred<T>): Future<T> {
    private val deferred: Deferred<T>

    init {
        this.deferred = deferred
    }

    override fun isCancelled(): Boolean {
        return deferred.isCancelled
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // Returns whether it was still active before cancelling; mayInterruptIfRunning is not
        // consulted.
        return deferred.isActive.also { deferred.cancel() }
    }

    override fun isDone(): Boolean {
        return !deferred.isActive
    }

    override fun get(): T {
        return runBlocking { deferred.await() }
    }

    override fun get(timeout: Long, unit: TimeUnit): T =
        runBlocking { withTimeout(timeout, unit) { deferred.await() } }
}

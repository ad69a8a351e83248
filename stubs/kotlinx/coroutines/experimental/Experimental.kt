// Stand-in for the old kotlinx.coroutines.experimental API (pre-1.0, not usable with Kotlin 2): handed on to the served kotlinx-coroutines 1.x.
package kotlinx.coroutines.experimental

import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async as startAsync
import kotlinx.coroutines.launch as startLaunch
import kotlinx.coroutines.runBlocking as blockingRun
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout as timeoutAfter

typealias CoroutineScope = kotlinx.coroutines.CoroutineScope

typealias Job = kotlinx.coroutines.Job

typealias Deferred<T> = kotlinx.coroutines.Deferred<T>

/** The shared pool for background work. */
val CommonPool: CoroutineDispatcher = Dispatchers.Default

/** Starts a coroutine of its own, with no parent, as the old launch did; by default on CommonPool. */
@OptIn(DelicateCoroutinesApi::class)
fun launch(context: CoroutineContext = CommonPool, block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.startLaunch(context, block = block)

/** Starts a coroutine of its own, with no parent, whose result is awaited; by default on CommonPool. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> async(context: CoroutineContext = CommonPool, block: suspend CoroutineScope.() -> T): Deferred<T> =
    GlobalScope.startAsync(context, block = block)

/** Runs the block in the given context and returns its result (the old name of withContext). */
suspend fun <T> run(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)

fun <T> runBlocking(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T =
    blockingRun(context, block)

suspend fun <T> withTimeout(time: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, block: suspend CoroutineScope.() -> T): T =
    timeoutAfter(unit.toMillis(time), block)

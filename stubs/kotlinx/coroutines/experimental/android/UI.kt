// Stand-in for the old kotlinx.coroutines.experimental.android API (pre-1.0, not usable with Kotlin 2): UI is the served kotlinx-coroutines-android main dispatcher.
package kotlinx.coroutines.experimental.android

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Runs coroutines on the Android main thread. */
val UI: CoroutineDispatcher = Dispatchers.Main

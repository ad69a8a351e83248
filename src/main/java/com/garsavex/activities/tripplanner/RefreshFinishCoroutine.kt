/*
 * When invoked in a coroutine scope, finishes the fragment that the given RefreshListCoroutine
 * holds.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

class RefreshFinishCoroutine (
        private val refreshList: RefreshListCoroutine) {
    suspend operator fun CoroutineScope.invoke () {
        refreshList.fragment.finish ()
    }
}

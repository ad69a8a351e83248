/*
 * When invoked in a coroutine scope, calls finish on the fragment held by the given
 * RefreshListCoroutine.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

class RefreshFinishAgainCoroutine (
    private val refreshList: RefreshListCoroutine) {
    suspend operator fun CoroutineScope.invoke () {
        refreshList.fragment.finish ()
    }
}

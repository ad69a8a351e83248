/*
 * When invoked in a coroutine scope, hands the fragment's current placeList to its
 * onPlaceListUpdated handler.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

class RefreshPlaceListCoroutine (
        private val refreshList: RefreshListCoroutine) {
    suspend operator fun CoroutineScope.invoke () {
        refreshList.fragment.onPlaceListUpdated (refreshList.fragment.placeList)
    }
}

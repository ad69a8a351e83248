/*
 * Passes the fragment's current place list to its onPlaceListUpdated handler.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

internal fun TripOverviewFragment.refreshListUpdateTask(scope: CoroutineScope) {
    onPlaceListUpdated(placeList)
}

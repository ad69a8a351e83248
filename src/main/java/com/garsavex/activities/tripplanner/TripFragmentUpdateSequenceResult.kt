/*
 * Reloads the place list items after a reorder has been saved, unless the fragment's view was
 * destroyed.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

suspend fun CoroutineScope.updateSequenceResult(fragment: TripFragment) {
    with(fragment) {
        if (!isViewDestroyed()) {
            startPlaceListItemsLoading()
        }
    }
}

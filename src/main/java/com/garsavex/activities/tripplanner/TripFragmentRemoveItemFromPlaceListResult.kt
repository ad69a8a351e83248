/*
 * Reacts to a removal outcome: success reloads the place list items, and failure shows a generic
 * error toast.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

suspend fun CoroutineScope.removeItemFromPlaceListResult(fragment: TripFragment, success: Boolean) {
    with(fragment) {
        if (success) {
            startPlaceListItemsLoading()
        }
        else {
            showGenericErrorToast()
        }
    }
}

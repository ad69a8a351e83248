/*
 * Saves a drag reorder through TripPlannerDataHelper, passing the affected sequence range and the
 * increment flag, then starts a UI coroutine that reacts to the boolean outcome.
 */
package com.garsavex.activities.tripplanner

import java.util.UUID

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

suspend fun CoroutineScope.updateSequence(fragment: TripFragment, placeListId: UUID, placeListToPlaceListItemId: UUID,
        firstAffected: Int, lastAffected: Int, increment: Boolean) {
    with(fragment) {

        val success = TripPlannerDataHelper.updatePlaceListItemSequenceAfterReorder(
                placeListId,
                placeListToPlaceListItemId,
                firstAffected,
                lastAffected,
                increment)

        // On failure an error toast is posted; the list keeps its dragged order.
        if (success) {
            // updateSequenceResult reloads the items, and only while the view still exists.
            launch(UI) { updateSequenceResult(this@with) }
        } else {
            // The view check runs inside the UI coroutine, so it sees the view state when the
            // toast would appear.
            launch(UI) { if (!isViewDestroyed()) showGenericErrorToast() }
        }

    }
}

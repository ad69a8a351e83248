package com.garsavex.activities.tripplanner

import java.util.UUID
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

fun DayOverviewFragment.runUpdateSequence(placeListId: UUID, placeListToPlaceListItemId: UUID,
                                          firstAffected: Int, lastAffected: Int, increment: Boolean) {
    // The sequence update runs on the calling thread; if it fails, an error toast is posted to the UI.
    if (TripPlannerDataHelper.updatePlaceListItemSequenceAfterReorder(placeListId, placeListToPlaceListItemId, tripDay.separator.sequence, firstAffected, lastAffected, increment)) {
        launch(UI) {
            // Checked inside the posted block, when it runs on the UI thread.
            if (!isViewDestroyed()) {
                refreshList()
            }
        }
    } else {
        launch(UI) {
            if (!isViewDestroyed()) {
                showGenericErrorToast()
            }
        }
    }
}

/*
 * Appends a day to the place list, then reports the result on the UI dispatcher.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun TripOverviewFragment.addDayTask(scope: CoroutineScope) {
    val success = TripPlannerDataHelper.addDayToPlaceList(placeList)

    // No UI update is posted once the fragment's view is destroyed.
    if (!isViewDestroyed()) {
        launch(UI) {
            when {
                success -> refreshList()
                else -> showGenericErrorToast()
            }
        }
    }
}

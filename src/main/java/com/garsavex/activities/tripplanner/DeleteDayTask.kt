/*
 * Deletes one day from the place list, then refreshes the list or shows an error toast on the UI
 * dispatcher.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListToPlaceListItem
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun TripOverviewFragment.deleteDayTask(day: TripDay, scope: CoroutineScope) {
    var success = false
    day.let {
        success = TripPlannerDataHelper.removeDay(arrayListOf<PlaceListToPlaceListItem>().apply {
            addAll(day.items)
            // Index 0 puts the separator ahead of the day's items in the list passed to removeDay.
            add(0, day.separator)
        })

        // A trip always keeps at least one day
        if (TripPlannerDataHelper.getNextAvailableSequence(placeList) == 1) {
            // Short-circuits, so no day is added once removal has failed.
            success = success && TripPlannerDataHelper.addDayToPlaceList(placeList)
        }
    }

    if (!isViewDestroyed()) {
        launch(UI) {
            when {
                success -> refreshList()
                else -> showGenericErrorToast()
            }
        }
    }
}

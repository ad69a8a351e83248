/*
 * Removes a place's mapping from the fragment's trip day, then on the UI thread either refreshes
 * the list or shows a generic error toast.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class RemoveItemCoroutine(
    private val fragment: DayOverviewFragment,
    private val place: TripPlace
) {
    fun run() {
        // Runs on the thread that calls run; only its boolean result reaches the UI block.
        val success = TripPlannerDataHelper.removeMappingFromDay(
            place.mapping,
            fragment.tripDay.separator
        )

        // Report the result on the UI thread, unless the view is already gone
        if(!fragment.isViewDestroyed()) {
            launch(UI) {
                if(success) {
                    fragment.refreshList()
                } else {
                    fragment.showGenericErrorToast()
                }
            }
        }
    }
}

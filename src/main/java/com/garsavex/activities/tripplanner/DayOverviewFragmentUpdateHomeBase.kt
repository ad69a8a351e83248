/*
 * Runs the home-base update on the calling thread and, if the view still exists, posts the outcome
 * to the UI thread: a list refresh or an error toast.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

fun DayOverviewFragment.runUpdateHomeBase(placeId: PlaceId?) {
    val success = TripPlannerDataHelper.updateHomeBase(placeList, tripDay.separator, tripDay.homeBase, placeId, guide)
    if (!isViewDestroyed()) {
        launch(UI) {
            if (success) {
                refreshList()
                // Booking is offered only when the new home base is a location; a null placeId
                // skips it.
                if (placeId != null && placeId.type == PlaceListItemType.GARSAVEX_LOCATION) {
                    showBookingDialogIfAvailable(placeId.locationId)
                }
            } else {
                showGenericErrorToast()
            }
        }
    }
}

package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun TripOverviewFragment.updateHomeBaseBody(
    day: TripDay,
    placeId: PlaceId?
) {
    // The home base is stored off the UI thread; the result is handled on the UI thread
    launch {
        val isSuccess = TripPlannerDataHelper.updateHomeBase(placeList, day.separator, day.homeBase, placeId, guide)

        // If the view was destroyed during the update, the result is dropped.
        if (!isViewDestroyed()) {
            launch(UI) {
                if (isSuccess) {
                    refreshList()
                    // A null placeId fails this check, so no booking dialog follows.
                    if (placeId?.type == PlaceListItemType.GARSAVEX_LOCATION) {
                        showBookingDialogIfAvailable(placeId.locationId)
                    }
                } else {
                    showGenericErrorToast()
                }
            }
        }
    }
}

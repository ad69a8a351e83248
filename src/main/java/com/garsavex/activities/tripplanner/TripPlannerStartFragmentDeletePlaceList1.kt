package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceList
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun TripPlannerStartFragment.deletePlaceList1(list: PlaceList) {
    val success = TripPlannerDataHelper.setDeleted(list)
    // Deletion has already happened here; the reload or error toast is skipped once the view is
    // gone.
    if (!isViewDestroyed()) {
        launch(UI) {
            if (success) {
                loadPlaceListsAsync()
            } else {
                showGenericErrorToast()
            }
        }
    }
}

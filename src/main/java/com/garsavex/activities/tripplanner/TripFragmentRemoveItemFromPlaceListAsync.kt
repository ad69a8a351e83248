/*
 * Removes one item from the fragment's place list through TripPlannerDataHelper, then hands the
 * boolean outcome to removeItemFromPlaceListResult in a UI coroutine.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItem

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

suspend fun CoroutineScope.removeItemFromPlaceListAsync(fragment: TripFragment, item: PlaceListItem) {
    with(fragment) {
        val success = TripPlannerDataHelper.removeItemFromPlaceList(item, mPlaceList, language)
        // Once the view is gone, no reload or toast follows.
        if (!isViewDestroyed()) {
            launch(UI) {
                removeItemFromPlaceListResult(fragment, success)
            }
        }
    }
}

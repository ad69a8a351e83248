package com.garsavex.activities.tripplanner

import android.content.Intent
import com.garsavex.activities.MapActivity
import com.garsavex.helpers.CollectionUtils
import com.garsavex.helpers.Mapper
import com.garsavex.models.PlaceList
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * One trip filter option per list, holding the ids of its days. Runs on the background thread.
 */
private val tripFilterOptionMapper = Mapper<PlaceList, TripFilterOption> { placeList ->
    TripFilterOption(placeList.placeListId, placeList.isMyPinsList, TripPlannerDataHelper.getPlaceListDayIds(placeList))
}

internal fun TripPlannerStartFragment.onOptionsItemSelected1() {
        val tripFilterOptions = CollectionUtils.mapUnique(mPlaceLists, tripFilterOptionMapper)
        if (mHiddenMyPinsList != null) {
            // The !! relies on the check above, since a mutable property cannot be smart-cast.
            tripFilterOptions.add(TripFilterOption(mHiddenMyPinsList!!.placeListId, true, listOf()))
        }

        // Filter options are built on the calling thread; the map opens on the UI thread, only
        // while the view exists.
        if (!isViewDestroyed()) {
            launch(UI) {
                // start MapActivity filtered to the trip's place lists
                val mapIntent = Intent(activity, MapActivity::class.java)

                mapIntent.putExtra("current_guide", mGuide)
                mapIntent.putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                        .setTripFilterOptions(tripFilterOptions)
                        .build())
                startActivity(mapIntent)
            }
        }
}

/*
 * Adds the given place ids to the end of the fragment's day. The data helper call runs on the
 * caller's thread, and only the refresh or error toast is posted to the UI dispatcher, which is
 * skipped once the view is destroyed.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class AddPoisTask(private val fragment: DayOverviewFragment, private val updatedLocationIds: List<PlaceId>) {

  fun run() {
    val tripPlaces = fragment.adapter.items.filterIsInstance<TripPlace>()
    // For example, places with sequences 4 and 7 give 7. With no places, the separator's sequence
    // is used, so the new places follow the day header.
    val lastSequence = when (tripPlaces.isEmpty()) {
      true -> fragment.tripDay.separator.sequence
      false -> tripPlaces.last().mapping.sequence
    }

    val operationSuccess = TripPlannerDataHelper.addPlacesToToDay(fragment.placeList, fragment.tripDay.separator, lastSequence, fragment.language, updatedLocationIds)

    if (fragment.isViewDestroyed().not()) {
      launch(UI) {
        when (operationSuccess) {
          true -> fragment.refreshList()
          false -> fragment.showGenericErrorToast()
        }
      }
    }
  }
}

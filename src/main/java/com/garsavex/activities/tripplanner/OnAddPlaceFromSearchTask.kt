/*
 * Opens the guide-wide POI search screen for result code 3. It passes the fragment's location
 * filter options and the location ids already in the day, building default filter options once if
 * none are stored yet.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.activities.TopLevelGuidePoiSearchActivity
import com.garsavex.extensions.android.activity.Activities
import com.garsavex.helpers.SelectionHelper
import com.garsavex.helpers.filtering.PlaceFilterActivity
import com.garsavex.helpers.filtering.PlaceFilterConfig
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.PlaceFilterSection
import com.garsavex.models.PlaceListItemDataType

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class OnAddPlaceFromSearchTask(private val fragment: DayOverviewFragment) {

  fun run() {
    // Only a run with empty location type options builds defaults; later runs reuse whatever is
    // stored in fragment.locationFilterOptions.
    if (fragment.locationFilterOptions.locationTypeFilterOptions.isEmpty()) {
      // These defaults are not persisted, cover the guide path /guideId/ plus its descendants, and
      // request only the location type and sorting sections.
      val filterOptions = PlaceFilterActivity.loadDefaultOptions(
          PlaceFilterConfig.Builder()
              .setPersistChanges(false)
              .setGuideId(fragment.guide.guideId)
              .setPath("/${fragment.guide.guideId}/")
              .setDescendPath(true)
              .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
              .build(),
          fragment.language)

      // Copies the defaults but drops types listed in FILTERED_LOCATION_TYPES; for example,
      // defaults A, B, C with B listed keep only A and C.
      fragment.locationFilterOptions = PlaceFilterOptions.Builder(filterOptions)
          .setLocationTypeFilterOptions(filterOptions.locationTypeFilterOptions
              .filter { option -> DayOverviewFragment.FILTERED_LOCATION_TYPES.contains(option.locationTypeId).not() }
              .toSet()
          )
          .build()
    }

    // The option loading above runs on the caller's thread; only intent building and launch are
    // posted to the UI dispatcher.
    if (fragment.isViewDestroyed().not()) {
      launch(UI) {
        val topLevelGuidePoiSearchActivityIntent = TopLevelGuidePoiSearchActivity.newIntent(fragment.guide, fragment.guide.sscEquivalent, "/${fragment.guide.guideId}/", null, fragment.locationFilterOptions, null, fragment.startDate, fragment.bookingEndDate, fragment.activity)
        // The LinkedHashSet keeps the day's order and removes duplicate ids, and items without
        // LOCATION_ID are skipped.
        val placeListLocationIds = fragment.tripDay.items.mapNotNull { it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID) }.toCollection(LinkedHashSet())

        // pass already selected places
        SelectionHelper(3, placeListLocationIds).addToIntent(topLevelGuidePoiSearchActivityIntent)

        // This uses the same request code 3 as the SelectionHelper above.
        fragment.startActivityForResult(topLevelGuidePoiSearchActivityIntent, 3)
        Activities.transitionSlideUp(fragment.activity)
      }
    }
  }
}

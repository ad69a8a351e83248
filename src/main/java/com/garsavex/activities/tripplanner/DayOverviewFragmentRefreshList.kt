package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Reads the trip data and refreshes the list with the existing days, trip places and page header.
 */
internal fun DayOverviewFragment.refreshListData() {
    val coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE)

    // A result of 0 means the trip row no longer exists, so the day cannot be rebuilt and the
    // function stops here.
    if (coreHelper.placeListDao.refresh(placeList) == 0) {
        TwLog.i(javaClass, "Trip $placeList does not exist anymore!")
        // UI changes are posted to the main thread. The missing-trip screen is shown even when the
        // view is destroyed.
        launch(UI) {
            with(RefreshFinishCoroutine(RefreshListCoroutine(this@refreshListData))) { invoke() }
        }
        return
    }

    if (!isViewDestroyed()) {
        launch(UI) {
            with(RefreshPlaceListCoroutine(RefreshListCoroutine(this@refreshListData))) { invoke() }
        }
    }

    var separatorPositionInTrip = 0
    var precedingDayCount = 0
    var activeDay = tripDay.separator

    val guide = guide

    var homeBase: PlaceListToPlaceListItem? = null
    var homeBaseId: UUID? = null
    val tripPlaceMappings = ArrayList<PlaceListToPlaceListItem>()
    val locationIds = ArrayList<Int>()
    // Reset before the loop so the counter only holds items of the day found in this pass.
    itemsWithCoordinates = 0

    for (mapping in coreHelper.placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)) {
        // Matches the separator of the day currently shown. Its position in the trip is
        // recomputed, so the day survives reordering.
        if (mapping == activeDay) {
            // Store the day separator
            activeDay = mapping

            // The day number is the count of separators before this one plus one
            separatorPositionInTrip = precedingDayCount + 1

            // Read the home base id stored on the separator
            homeBaseId = activeDay.placeListItem.getUuidData(PlaceListItemDataType.HOME_BASE_ID)
        } else {
            // Keep track of the day number
            if (mapping.placeListItem.isSeparator) {
                // Only separators seen before the searched one count. The loop stops at the next
                // separator, so later days never change the count.
                precedingDayCount++
            }

            // Collect all items if we reached the searched day
            if (separatorPositionInTrip != 0) {
                // Every separator after the searched one ends the day.
                if (mapping.placeListItem.isSeparator) {
                    // We reached the end of the searched day separator
                    break
                } else if (!mapping.placeListItem.isUnknownType) {
                    // Add all day items
                    tripPlaceMappings.add(mapping)

                    // Collect all places to load them
                    mapping.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)
                            ?.let { locationIds.add(it) }

                    // homeBaseId is already read here, because items are only collected after
                    // their separator matched.
                    if (mapping.placeListToPlaceListItemId == homeBaseId) {
                        homeBase = mapping
                    }
                    if (mapping.placeListItem.hasValidCoordinates()) {
                        itemsWithCoordinates += 1
                    }
                }
            }
        }
    }

    // Zero means the shown separator was not found, so the day was removed.
    if (separatorPositionInTrip != 0) {
        // Read the trip start date
        startDate = coreHelper.placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE)
        val tripStartDate = startDate

        // Calculate booking end date
        bookingEndDate = tripStartDate?.let {
            val sepCount = coreHelper.placeListToPlaceListItemDao.getSeparatorChildCount(placeList)
            // With four separators the trip lasts three days, and booking ends three days after
            // the start. A single separator counts as one day.
            val tripLength = if (sepCount == 1) 1L else sepCount - 1L
            Date(it.time + TimeUnit.MILLISECONDS.convert(tripLength, TimeUnit.DAYS))
        }

        // Calculate the date for the current separatorPosition
        val tripPlaceDate = tripStartDate?.let {
            // Day 1 falls on the start date, and day 3 falls two days after it.
            val daysAfterStart = separatorPositionInTrip - 1L
            it.time + TimeUnit.MILLISECONDS.convert(daysAfterStart, TimeUnit.DAYS)
        }?.let { Date(it) }

        // The search is done, create the model for the trip and day
        tripDay = TripDay(separatorPositionInTrip, tripPlaceDate, activeDay, homeBase, tripPlaceMappings, false)

        val dayListItems = ArrayList<Any>()
        // The day model goes first so it heads the list, before its places.
        dayListItems.add(tripDay)

        // Load the places of the current day
        val places = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES).guideLocationDao
                .getForLocationIds(guide.guideId, language, locationIds)

        // If several locations share a locationId, the last one is kept.
        val locationIdToLocation = places.associateBy { it.locationId }

        val tripPlaces = tripPlaceMappings.map { tripPlaceMapping ->
            val location = locationIdToLocation[tripPlaceMapping.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)]

            TripPlace(tripPlaceMapping, location, tripPlaceMapping.placeListToPlaceListItemId == tripDay.homeBase?.placeListToPlaceListItemId)
        }

        dayListItems.addAll(tripPlaces)

        TwLog.i(DayOverviewFragment::class.java, "Refreshed day overview:\n${dayListItems.joinToString(separator = "\n")}")

        if (!isViewDestroyed()) {
            launch(UI) {
                with(RefreshItemsCoroutine(RefreshListCoroutine(this@refreshListData), dayListItems)) { invoke() }
            }
        }
    } else {
        TwLog.i(javaClass, "Day $tripDay does not exist anymore!")
        launch(UI) {
            with(RefreshFinishAgainCoroutine(RefreshListCoroutine(this@refreshListData))) { invoke() }
        }
    }
}

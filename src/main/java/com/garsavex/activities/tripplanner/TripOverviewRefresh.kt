package com.garsavex.activities.tripplanner

import android.view.View
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.TwLog
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem
import java.util.Date
import java.util.LinkedHashMap
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun TripOverviewFragment.refreshTripOverview() {
    val coreDbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)

    // Refresh the trip list first; if it has been deleted, then exit immediately
    if (coreDbHelper.placeListDao.refresh(placeList) == 0) {
        TwLog.i(javaClass, "Trip $placeList does not exist anymore!")

        launch(UI) {
            refreshListFinishTask(this)
        }

        return
    }

    // Launch the UI update if the view still exists
    if (!isViewDestroyed()) {
        launch(UI) {
            refreshListUpdateTask(this)
        }
    }

    // Load the trip start date
    startDate = coreDbHelper.placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE)

    // Compute the booking end date
    bookingEndDate = startDate?.let {
        val numDays = coreDbHelper.placeListToPlaceListItemDao.getSeparatorChildCount(placeList)
        // One separator gives one day of offset, otherwise one less than the separator count, e.g.
        // 4 separators end the booking 3 days after the start.
        val offsetDays = if (numDays == 1) 1L else numDays - 1L

        Date(it.time + TimeUnit.MILLISECONDS.convert(offsetDays, TimeUnit.DAYS))
    }

    // Get all mappings of the trip, in order
    val placeListToPlaceListItems =
        coreDbHelper.placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)

    // Result objects for our transform
    val placeListItems = HashMap<UUID, PlaceListToPlaceListItem>()
    // Keeps separators in insertion order, which is last day first because the loop runs
    // backwards.
    val dayPlaceListItemMap = LinkedHashMap<PlaceListToPlaceListItem, List<PlaceListToPlaceListItem>>()

    // End (exclusive) of the items that belong to the next separator found
    var separatorIndex = placeListToPlaceListItems.size

    // Find all places that belong to one day in the trip
    // Iterate in reverse order, so every separator gets the items that follow it
    itemsWithCoordinates = 0
    // Going backwards, separatorIndex always marks the end of the current day's items. Items
    // before the first separator belong to no day.
    for (index in placeListToPlaceListItems.indices.reversed()) {
        // Unbox the relation and place list item
        val placeListToPlaceListItem = placeListToPlaceListItems[index]
        val placeListItem = placeListToPlaceListItem.placeListItem

        // Check if this is a separator that holds the PlaceListItem's
        if (placeListItem.isSeparator) {
            // Copied with toList because subList is only a view of the mappings list. Consecutive
            // separators get an empty day.
            dayPlaceListItemMap[placeListToPlaceListItem] = when (index + 1 < separatorIndex) {
                true -> placeListToPlaceListItems
                        .subList(index + 1, separatorIndex)
                        .toList()
                false -> emptyList()
            }

            // The next separator found ends where this one starts.
            separatorIndex = index
        } else if (!placeListItem.isUnknownType) {
            // Index the item by its mapping ID
            placeListItems[placeListToPlaceListItem.placeListToPlaceListItemId] = placeListToPlaceListItem

            // Check if the item has coordinates
            if (placeListToPlaceListItem.placeListItem.hasValidCoordinates()) {
                itemsWithCoordinates += 1
            }
        }
    }

    // Transform the map to a list
    val isSingleDayTrip = dayPlaceListItemMap.size == 1
    val newItems = ArrayList<Any>()

    if (startDate != null) {
        // Add the date range card
        newItems.add(TripDateRangeCardModel(placeList.placeListId, startDate!!, dayPlaceListItemMap.size))
    }

    // Reversing the keys restores trip order, so index 0 is the start date and day numbers start
    // at 1. The home base lookup only finds non-separator, known-type items, keyed by mapping ID.
    newItems.addAll(dayPlaceListItemMap.keys.reversed().withIndex().map {
        // Unbox
        val dayPlaceListItemRef = it.value
        // Keys come from this map, so the lookup always returns a list.
        val currentDayPlaceListItems = dayPlaceListItemMap[dayPlaceListItemRef]!!

        // Convert the start date of the trip to a date for the current day
        val currentDate = startDate?.let { start ->
            Date(start.time + TimeUnit.MILLISECONDS.convert(it.index.toLong(), TimeUnit.DAYS))
        }

        // Get optional home base id
        val homeBaseId = dayPlaceListItemRef
                .placeListItem
                .getUuidData(PlaceListItemDataType.HOME_BASE_ID)

        // Construct the model
        TripDay(
                it.index + 1,
                currentDate,
                dayPlaceListItemRef,
                homeBaseId?.let { placeListItems[it] },
                currentDayPlaceListItems,
                true == !(isSingleDayTrip && currentDayPlaceListItems.isEmpty())
        )
    })

    TwLog.i(TripOverviewFragment::class.java, "Refreshed the trip overview:\n${newItems.joinToString(separator = "\n")}")

    // Update the UI
    if (!isViewDestroyed()) {
        launch(UI) {
            loadingIndicator.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false

            // Get old and new sizes
            val oldSize = adapter.itemCount
            val newSize = newItems.size

            // Get old and new last item
            val oldLastItem = adapter.items.lastOrNull()
            val newLastItem = newItems.lastOrNull()

            // Update the adapter
            adapter.setData(newItems)
            adapter.notifyDataSetChanged()

            // Re-create the menu
            activity.supportInvalidateOptionsMenu()

            // Show the 'Add New Day' tutorial
            recyclerView.post(TimeUnit.SECONDS.toMillis(1)) {
                showAddDayTutorialIfNeeded()
            }

            // When a new last item was added, scroll to it
            if (newLastItem != null && oldLastItem != null && newLastItem != oldLastItem && newSize > oldSize) {
                recyclerView.post(TimeUnit.MILLISECONDS.toMillis(500)) {
                    recyclerView.scrollToPosition(adapter.itemCount - 1)
                }
            }
        }
    }
}

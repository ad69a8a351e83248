/*
 * Builds the rows of a subcategory filter tab. It first resolves the location and facility type
 * group ids if neither is set, then indexes the filterable facts once, then loads each section
 * that has a group id. The finished rows are handed to the adapter on the UI thread. The isAdded
 * checks after suspending calls stop the work once the fragment is detached.
 */
package com.garsavex.helpers.filtering

import android.view.View
import com.garsavex.R
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal suspend fun SubcategoryFilterTabFragment.refreshListItems() {
    // Both ids at zero or below mean neither group is known yet, so both are loaded; if either is
    // positive, nothing is reloaded.
    if (locationTypeGroupId <= 0 && facilityTypeGroupId <= 0) {
        locationTypeGroupId = loadLocationTypeGroup().await()
        facilityTypeGroupId = loadFacilityTypeGroup().await()
    }
    // Still neither group after loading means there is nothing to show.
    if (locationTypeGroupId <= 0 && facilityTypeGroupId <= 0) {
        throw IllegalStateException("Must either provide a locationTypeGroup or a facilityTypeGroup!")
    }
    // Index the filterable facts once, by location type and by fact type.
    if (locationTypeToFilterableFactTypes.isEmpty()) {
        loadLocationFactFilterable().await().let { factFilterables ->
            locationTypeToFilterableFactTypes.putAll(factFilterables.groupBy { it.locationType }
                    .mapValues { it.value.map { it.factType } })
            factTypeToFactFilterable.putAll(factFilterables.associate { it.factType to it })
        }
    }
    // A null section is skipped by the ?.apply blocks below.
    val typesOfLocations = if (locationTypeGroupId <= 0) null else loadLocationTypes().await()
    val typesOfFacility = if (facilityTypeGroupId <= 0) null else loadFacilityTypes().await()

    val items = mutableListOf<Any>()
    if (!isAdded) {
        return
    }

    typesOfLocations?.apply {
        categoryTitle = name
        items.add(copy(getString(R.string.ssc_category)))
        items.addAll(sectionItems)
        // Every location section item is assumed to be a LocationTypeListItem; its fact rows
        // follow the location rows.
        items.addAll(loadFacts(sectionItems.map { (it as LocationTypeListItem).type.locationTypeId }.toSet(),
                activity.resources).await())
    }
    if (!isAdded) {
        return
    }

    typesOfFacility?.apply {
        // When both sections exist, the facility name replaces the location name as the title.
        categoryTitle = name
        items.add(copy(getString(R.string.ssc_category)))
        items.addAll(sectionItems)
    }

    if (!isViewDestroyed()) {
        launch(UI) {
            (activity as PlaceFilterPresenterTitleChangeListener).onTitleChanged(this@refreshListItems,
                    categoryTitle)
            loadingIndicator.visibility = View.GONE
            adapter.setData(items)
            adapter.notifyDataSetChanged()
            optionsLoaded = true
        }
    }
}

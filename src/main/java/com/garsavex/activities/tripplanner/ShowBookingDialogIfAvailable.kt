/*
 * Offers a booking dialog for a trip location by running lookups off the UI thread and showing the
 * dialog on the UI dispatcher only at the end. It reads the location from the guide's local
 * database and stops unless it is an accommodation. It then fetches the location details over the
 * network and formats the booking URL. Any missing value ends the function silently.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.LocationDetailsRequest
import com.garsavex.network.api.LocationDetailsResponse

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal suspend fun CoroutineScope.showBookingDialogIfAvailable(fragment: DayOverviewFragment, locationId: Int) {
    val dbHelper = DBHelperFactory.getHelper(fragment.guide.guideId, DatabaseType.GUIDES)
    //see if POI is an accommodation
    val guideLocation = dbHelper.guideLocationDao.getGuideLocationWithId(fragment.guide, locationId)
    if (!guideLocation.isAccommodation) return
    // The `!!` throws if the fragment has no application context. A null response is treated like
    // a missing URL.
    val accommodationDetailsResponse = NetworkManager.getInstance().execute(LocationDetailsRequest(fragment.applicationContext!!, fragment.language, locationId, null, null, null)) as LocationDetailsResponse?
    val locationDetails = accommodationDetailsResponse?.locationDetails
    val bookingUrlRaw = locationDetails?.accommodationBookingUrl //get accommodation booking URL via network call
    // A null or empty URL returns here, so no dialog is shown.
    if (bookingUrlRaw.isNullOrEmpty()) return
    val bookingUrl = AccommodationBookingHelper.getFormattedBookingUrl(bookingUrlRaw, "HOME_BASE", fragment.guide.guideId, fragment.startDate, fragment.bookingEndDate, fragment.applicationContext)
    // The view may have been destroyed during the network call, so this is checked after it and
    // before touching the UI.
    if (fragment.isViewDestroyed()) return
    launch(UI) {
        fragment.showBookingDialog(guideLocation, bookingUrl)
    }
}

/*
 * Shows a booking dialog for a trip location only when the guide database marks it as an
 * accommodation and the location details API returns a booking URL; each failed check ends the
 * coroutine without any message.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.models.GuideLocation
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.LocationDetailsRequest
import com.garsavex.network.api.LocationDetailsResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun TripOverviewFragment.showBookingDialogBody(
    locationId: Int
) {
    // Database and network work runs off the UI thread; the dialog is shown on the UI thread
    launch {
        val guideDbHelper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
        val locationDetails: GuideLocation = guideDbHelper.guideLocationDao.getGuideLocationWithId(guide, locationId)

        if (!locationDetails.isAccommodation) {
            // Show the dialog only for accommodations
            return@launch
        }

        val result = NetworkManager.getInstance().execute(
            LocationDetailsRequest(applicationContext!!, language, locationId, null, null, null)
        ) as LocationDetailsResponse?
        val locationDetailsFromApi = result?.locationDetails

        // isNullOrEmpty is also true for a null response or null details, so past this check the
        // non-null assertions in the next call hold.
        if (locationDetailsFromApi?.accommodationBookingUrl.isNullOrEmpty()) {
            // Booking URL not set
            return@launch
        }

        // The URL is formatted with a fixed HOME_BASE tag, the guide id and the trip's start and
        // booking end dates.
        val finalBookingUrl = AccommodationBookingHelper.getFormattedBookingUrl(
            locationDetailsFromApi!!.accommodationBookingUrl!!,
            "HOME_BASE",
            guide.guideId,
            startDate,
            bookingEndDate,
            applicationContext
        )

        if (!isViewDestroyed()) {
            launch(UI) {
                showBookingDialog(locationDetails, finalBookingUrl)
            }
        }
    }
}

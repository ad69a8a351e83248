/*
 * Adds a booking prompt to the trip overview fragment. It asks whether to book the given place,
 * then opens the booking link externally, shares it, or only records the choice in analytics,
 * depending on the button pressed. Orientation is locked before the dialog appears and released
 * only from its dismiss listener, so those two calls must stay paired.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.R
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.extensions.android.activity.Activities
import com.garsavex.helpers.ActivityHelper
import com.garsavex.models.GuideLocation

/**
 * Needs the fragment to be attached, since activity is force-unwrapped here and again on dismiss.
 * The poi supplies only the name shown in the question.
 */
internal fun TripOverviewFragment.showBookingDialog(poi: GuideLocation, bookingLink: String) {
    // Lock the screen orientation while the dialog is shown
    Activities.lockOrientation(activity!!)

    // The which values -1, -2 and -3 are Android's DialogInterface positive, negative and neutral
    // button constants. Any other value is ignored.
    this.dialogManager
            .showQuestion(null, getString(R.string.trip_planner_home_base_booking_question, poi.name),
                    getString(R.string.common_book_now),
                    getString(R.string.dialog_no_thanks),
                    getString(R.string.poi_detail_button_share))
            .setOnClickListener({ dialog, which ->
                when (which) {
                // Book
                    -1 -> {
                        // Analytics is logged only after startActivity returns, so if launching
                        // the link throws, no event is recorded.
                        val intent = ActivityHelper.createExternalUrlIntent(bookingLink)
                        startActivity(intent)

                        // Notify analytics
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("book")
                    }

                // Cancel
                    -2 -> AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("close")

                // Share
                    -3 -> {
                        // Share sends the same booking link, not the place details, through the
                        // share intent.
                        val intent = ActivityHelper.createShareIntent(bookingLink, activity)
                        startActivity(intent)

                        // Notify analytics
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("share")
                    }

                    else -> {
                        // Nop
                    }
                }
            })
            .setOnDismissListener({
                // Unlock the orientation
                Activities.unlockOrientation(activity!!)
            })
}

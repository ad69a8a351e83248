/*
 * Adds a home base booking prompt to DayOverviewFragment. The screen orientation stays locked
 * while the question is shown. Each button either opens the booking link externally, shares it, or
 * closes, and the choice is logged to analytics. Dismissal then unlocks the orientation again.
 */
package com.garsavex.activities.tripplanner

import android.content.DialogInterface
import com.garsavex.R
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.extensions.android.activity.Activities
import com.garsavex.helpers.ActivityHelper
import com.garsavex.models.GuideLocation

/**
 * Shows the home base booking dialog
 */
internal fun DayOverviewFragment.showBookingDialog(poi: GuideLocation, bookingLink: String) {
    // Lock the orientation until the dialog is dismissed
    Activities.lockOrientation(activity)

    // The dismiss listener is set on the same object as the click listener, so the orientation is
    // unlocked however the dialog closes.
    dialogManager.showQuestion(null, getString(R.string.trip_planner_home_base_booking_question, poi.name), getString(R.string.common_book_now), getString(R.string.dialog_no_thanks), getString(R.string.poi_detail_button_share))
            .setOnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        startActivity(ActivityHelper.createExternalUrlIntent(bookingLink))
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("book")
                    }
                    // The neutral button shares the booking link rather than opening it.
                    DialogInterface.BUTTON_NEUTRAL -> {
                        startActivity(ActivityHelper.createShareIntent(bookingLink, activity))
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("share")
                    }
                    // Declining starts no intent; it only logs the choice.
                    DialogInterface.BUTTON_NEGATIVE -> AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("close")
                }
            }.setOnDismissListener {
                // Unlock the orientation again after the dialog was dismissed
                Activities.unlockOrientation(activity)
            }
}

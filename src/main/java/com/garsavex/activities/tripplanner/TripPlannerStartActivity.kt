/*
 * Opens the trip planner start screen for one Guide. newIntent puts the guide in the intent extras
 * under the fragment's KEY_GUIDE key, and the base activity hosts TripPlannerStartFragment.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.garsavex.R
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide

class TripPlannerStartActivity : SingleFragmentActivity() {

    companion object {
        /**
         * Returns the Intent to start this Activity.
         *
         * @throws IllegalArgumentException if Guide is not provided.
         */
        @JvmStatic
        fun newIntent(guide: Guide?, caller: Activity): Intent {
            // A null guide fails when the intent is built rather than after the screen opens.
            if (guide == null) {
                throw IllegalArgumentException("Guide must not be null!")
            }

            return Intent(caller, TripPlannerStartActivity::class.java).apply {
                putExtra(TripPlannerStartFragment.KEY_GUIDE, guide)
            }
        }
    }

    /**
     * Tells SingleFragmentActivity which fragment class to show.
     */
    override val fragmentClass: Class<TripPlannerStartFragment> = TripPlannerStartFragment::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is set after super.onCreate has run the base activity's setup.
        setTitle(R.string.trip_planner_title)
    }

}

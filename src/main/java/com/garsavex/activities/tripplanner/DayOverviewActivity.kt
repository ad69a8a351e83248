/*
 * Opens a day overview screen. newIntent lets DayOverviewFragment build the intent and its extras,
 * then retargets that intent at this activity with setClass. fragmentClass names
 * DayOverviewFragment as the fragment type for the base class.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

class DayOverviewActivity : SingleFragmentActivity() {

    companion object {
        @JvmStatic
        fun newIntent(tripDay: TripDay, placeList: PlaceList, fallbackName: String, guide: Guide, context: Context): Intent {
            return DayOverviewFragment.newIntent(tripDay, placeList, fallbackName, guide).also {
                it.setClass(context, DayOverviewActivity::class.java)
            }
        }
    }

    override val fragmentClass = DayOverviewFragment::class.java
}

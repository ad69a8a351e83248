/*
 * Launches the trip overview screen as a single-fragment activity, building its intent from the
 * fragment's own intent factory and then pointing that intent at this activity.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

class TripOverviewActivity : SingleFragmentActivity() {
    override val fragmentClass = TripOverviewFragment::class.java

    companion object {
        @JvmStatic
        fun newIntent(
            placeList: PlaceList,
            fallbackName: String, guide: Guide, context: Context
        ): Intent {
            val intent = TripOverviewFragment.newIntent(placeList, fallbackName, guide)
            // setClass only replaces the target component, so any extras the fragment's factory
            // put on the intent stay in place.
            intent.setClass(context, TripOverviewActivity::class.java)
            return intent
        }
    }
}

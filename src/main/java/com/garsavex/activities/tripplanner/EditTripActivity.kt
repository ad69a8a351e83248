package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

/**
 * Hosts EditTripFragment: edits an existing trip, or creates a new one.
 */
class EditTripActivity : SingleFragmentActivity() {
    override val fragmentClass: Class<EditTripFragment> = EditTripFragment::class.java

    companion object {
        /**
         * Edits the given trip.
         */
        @JvmStatic
        fun newIntent(list: PlaceList?, fallbackName: String?, context: Context?): Intent {
            require(list != null) { "PlaceList must not be null!" }
            require(context != null) { "Context must not be null!" }
            return EditTripFragment.newIntent(list, fallbackName ?: "", EditTripActivity::class.java, context)
        }

        /**
         * Creates a new trip with the given name and color for the guide and user.
         */
        @JvmStatic
        fun newIntent(name: String, color: Int, guide: Guide?, userId: Long, context: Context?): Intent {
            require(guide != null) { "Guide must not be null!" }
            require(context != null) { "Context must not be null!" }
            return EditTripFragment.newIntent(name, color, guide, userId, EditTripActivity::class.java, context)
        }
    }
}

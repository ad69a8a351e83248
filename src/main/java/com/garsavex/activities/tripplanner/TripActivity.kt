/*
 * Hosts TripFragment in a single-fragment activity and builds the Intent that launches it, with a
 * place list, a fallback name and a guide as extras under TripFragment's keys.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

class TripActivity : SingleFragmentActivity() {
    override val fragmentClass: Class<TripFragment> = TripFragment::class.java

    companion object {
        @JvmStatic
        fun newIntent(list: PlaceList?, fallbackName: String, guide: Guide?, caller: Activity): Intent {
            // Arguments are checked before the Intent is built: require throws
            // IllegalArgumentException on a null list or guide, or an empty or null fallback name.
            require(list != null) { "PlaceList must not be null!" }
            require(!TextUtils.isEmpty(fallbackName)) { "Fallback name must not be empty or null!" }
            require(guide != null) { "Guide must not be null!" }

            val intent = Intent(caller, TripActivity::class.java)
            intent.putExtra(TripFragment.KEY_PLACE_LIST, list)
            intent.putExtra(TripFragment.KEY_FALLBACK_NAME, fallbackName)
            intent.putExtra(TripFragment.KEY_GUIDE, guide)
            return intent
        }
    }
}

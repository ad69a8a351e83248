/*
 * Hosts the subcategory filter tab fragment in a single-fragment activity and shows a close icon
 * as its up indicator. Titles reported by a filter presenter are copied into the activity title. A
 * screen view is logged on every start. newIntent packs the filter options, an optional whitelist,
 * the config and the type groups into the fragment's arguments.
 */
package com.garsavex.helpers.filtering

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.garsavex.R
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView

class SubcategoryFilterActivity : SingleFragmentActivity(), PlaceFilterPresenterTitleChangeListener {
    override val fragmentClass = SubcategoryFilterTabFragment::class.java

    override fun onTitleChanged(presenter: FilterOptionsPresenter, title: String) = setTitle(title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
    }

    override fun onStart() {
        super.onStart()
        // Logging in onStart counts each return to the foreground, not only the first creation.
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.PLACE_SUBCATEGORY_FILTERING, activity)
    }

    companion object {
        /**
         * When callers leave them out, there is no whitelist and both type groups default to 0.
         */
        fun newIntent(
                context: Context,
                options: PlaceFilterOptions,
                whitelistedOptions: PlaceFilterOptions? = null,
                config: PlaceFilterConfig,
                locationTypeGroup: Int = 0,
                facilityTypeGroup: Int = 0) = Intent(context, SubcategoryFilterActivity::class.java).apply {
            putExtras(SubcategoryFilterTabFragment.newArgs(options, whitelistedOptions, config, locationTypeGroup, facilityTypeGroup, 0))
        }
    }
}

/*
 * Adapts a Kotlin function to the swipe-to-refresh listener, calling it on each refresh.
 */
package com.garsavex.activities.tripplanner

import android.support.v4.widget.SwipeRefreshLayout

private class TripOverviewFragmentRefreshListener(
    private val function: () -> Unit
) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        function()
    }
}

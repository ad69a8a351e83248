/*
 * Applies a newly loaded item list to the fragment's adapter. It hides the loading and refresh
 * indicators, replaces and redraws the data, refreshes the options menu and the undo snackbar, and
 * schedules the tutorial checks.
 */
package com.garsavex.activities.tripplanner

import android.view.View
import com.garsavex.extensions.android.view.post
import kotlinx.coroutines.experimental.CoroutineScope

class RefreshItemsCoroutine (
        private val refreshList: RefreshListCoroutine,
        private val items: ArrayList<Any>) {
    suspend operator fun CoroutineScope.invoke () {
        val fragment = refreshList.fragment
        fragment.loadingIndicator.visibility = View.GONE
        fragment.swipeRefreshLayout.isRefreshing = false
        val currentCount = fragment.adapter.itemCount
        val newCount = items.size
        // The old last item is captured before setData so the old and new lists can be compared
        // afterwards.
        val currentLastItem = if (fragment.adapter.items.isEmpty ()) null else fragment.adapter.items.last()
        val newLastItem = if (items.isEmpty ()) null else items.last ()
        fragment.adapter.setData (items)
        fragment.adapter.notifyDataSetChanged ()
        fragment.activity.supportInvalidateOptionsMenu ()
        fragment.updateUndoOptimizationSnackBar ()
        fragment.recyclerView.post (1000) {
            fragment.showAddPlacesTutorialIfNeeded ()
            fragment.showOptimizationTutorialIfNeeded ()
        }
        // Scrolls to the end only when both lists are non-empty, the last item changed and the
        // list grew, as when 4 items become 5 with a new item at the end.
        if ((newLastItem != null) && (currentLastItem != null) && (newLastItem != currentLastItem) && (newCount > currentCount)) {
            fragment.recyclerView.post(500) { fragment.recyclerView.scrollToPosition(fragment.adapter.itemCount - 1) }
        }
    }
}

/*
 * Builds an indefinite snackbar that offers to undo a day optimization. As a function object, each
 * invoke creates a fresh Snackbar. Undo is attempted only when online; otherwise the fragment
 * updates the snackbar instead.
 */
package com.garsavex.activities.tripplanner

import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar

import com.garsavex.R
import com.garsavex.extensions.android.fragment.color
import com.garsavex.helpers.UserSharedPreferences

class DayOptimizationUndoSnackBar(private val fragment: DayOverviewFragment) : () -> Snackbar {
  override fun invoke(): Snackbar {
    // fragment.view!! throws if this is invoked after the view is gone, and LENGTH_INDEFINITE
    // keeps the bar up until it is swiped, actioned or dismissed in code.
    return Snackbar.make(fragment.view!!, R.string.trip_planner_day_optimized_message, Snackbar.LENGTH_INDEFINITE)
        .apply {
          setAction(R.string.common_undo) {
            if (!fragment.isInternetConnectionAvailable(fragment.getString(R.string.common_network_error))) {
              fragment.updateUndoOptimizationSnackBar()
            } else {
              fragment.undoDayOptimization()
            }
          }
          setActionTextColor(fragment.color(R.color.garsavex_sunflower_yellow))
          addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
              // if Snackbar was swiped away, reset optimization undo restriction
              if (event == DISMISS_EVENT_SWIPE) {
                UserSharedPreferences.get().setLastOptimizedDay(fragment.tripDay.separator.placeListToPlaceListItemId, 0)
              }
              // This runs on every dismissal event, not just a swipe, so the FAB menu is unshifted
              // however the bar goes away.
              fragment.fabMenu.unShift()
            }
          })
        }
    }
}

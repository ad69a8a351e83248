/*
 * Opens the fragment's waiting dialog when run is called.
 */
package com.garsavex.activities.tripplanner

class OptimizeDayShowWaiting(
    private val fragment: DayOverviewFragment
) {
    fun run() {
        fragment.showWaitingDialog()
    }
}

/*
 * Opens nothing; it only closes the fragment's waiting dialog when run.
 */
package com.garsavex.activities.tripplanner

class OptimizeDayHideWaiting(
    private val fragment: DayOverviewFragment
) {
    fun run() {
        fragment.dismissWaitingDialog()
    }
}

/*
 * Closes the waiting dialog when the message is null or empty; otherwise shows the message in an
 * info dialog.
 */
package com.garsavex.activities.tripplanner

class OptimizeDayResultInfo(
    private val fragment: DayOverviewFragment,
    private val message: String?
) {
    fun run() {
        if(message.isNullOrEmpty()) {
            fragment.dismissWaitingDialog()
        } else {
            fragment.dialogManager.showInfo(message)
        }
    }
}

/*
 * Shows an error through the fragment, either as a toast or in an info dialog.
 */
package com.garsavex.activities.tripplanner

class OptimizeDayResultError(
    private val fragment: DayOverviewFragment,
    private val message: String?
) {
    fun run() {
        // A null or empty message closes the waiting dialog and shows a generic toast.
        if(message.isNullOrEmpty()) {
            fragment.dismissWaitingDialog()
            fragment.showGenericErrorToast()
        } else {
            fragment.dialogManager.showInfo(message)
        }
    }
}

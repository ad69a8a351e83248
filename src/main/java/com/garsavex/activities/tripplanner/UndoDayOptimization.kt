/*
 * Undoes the optimization of one trip day. It shows a waiting dialog, sends an undo request for
 * the day's separator id, and on an OK status resets the stored last-optimized value for that id
 * and re-syncs trips. Every UI step is posted with `launch(UI)` and is skipped once the fragment's
 * view is destroyed. The server's `userMessage`, when present, replaces the plain dismissal with
 * an info dialog.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.network.api.UndoTripOptimizationRequest
import com.garsavex.network.api.UndoTripOptimizationResponse

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal suspend fun CoroutineScope.undoDayOptimization(fragment: DayOverviewFragment) {
    // This launch is not joined, so the request below can start before the dialog appears.
    launch(UI) {
        fragment.showWaitingDialog()
    }
    val userId = UserAccountManager.getInstance().signedInUserId
    val networkManager = fragment.getNetworkManager()
    val placeListToPlaceListItemId = fragment.tripDay.separator.placeListToPlaceListItemId
    val context = fragment.applicationContext!!
    val language = fragment.language
    // A null response and a non-OK status both fall through to the failure branch at the end.
    val undoResponse = networkManager.execute(UndoTripOptimizationRequest(placeListToPlaceListItemId, context, language)) as UndoTripOptimizationResponse?
    val userMessage = undoResponse?.userMessage
    if (undoResponse != null && undoResponse.isApiStatusOK) {
        //reset lastOptimizedDay sharedPref
        UserSharedPreferences.get().setLastOptimizedDay(fragment.tripDay.separator.placeListToPlaceListItemId, 0)
        //download updated trips, if this fails only dismiss the waiting dialog
        val changedTripData = TripPlannerDataHelper.syncTrips(userId, false, fragment.applicationContext, fragment.language, false)
        // A failed sync only dismisses the dialog, and any server message is dropped.
        if (!changedTripData) {
            if (fragment.isViewDestroyed()) return
            launch(UI) {
                fragment.dismissWaitingDialog()
            }
            return
        }
        if (fragment.isViewDestroyed()) return
        launch(UI) {
            if (userMessage.isNullOrEmpty()) {
                fragment.dismissWaitingDialog()
            } else {
                fragment.dialogManager.showInfo(userMessage!!)
            }
        }
        return
    }
    if (fragment.isViewDestroyed()) return
    // The failure path reloads the list. It then shows either the server's message or a generic
    // error toast.
    launch(UI) {
        fragment.refreshList()
        if (userMessage.isNullOrEmpty()) {
            fragment.dismissWaitingDialog()
            fragment.showGenericErrorToast()
        } else {
            fragment.dialogManager.showInfo(userMessage!!)
        }
    }
}

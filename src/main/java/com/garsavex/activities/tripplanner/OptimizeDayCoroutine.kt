/*
 * Runs the optimization of one trip day: it shows a waiting state, syncs trips, sends an optimize
 * request for the fragment's day, records when that day was optimized, syncs again and then shows
 * a result on the UI dispatcher. Each failing step ends the sequence early. Every UI launch after
 * the first is skipped once the fragment's view is destroyed.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.network.api.OptimizeTripRequest
import com.garsavex.network.api.OptimizeTripResponse
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class OptimizeDayCoroutine (
    private val fragment: DayOverviewFragment) {
    /**
     * Only the UI updates go through launch(UI); the sync and request calls run in the receiving
     * scope's own context.
     */
    suspend operator fun CoroutineScope.invoke() {
        launch (UI) { OptimizeDayShowWaiting (fragment).run() }
        val userId = UserAccountManager.getInstance ().signedInUserId
        val result = TripPlannerDataHelper.syncTrips (userId, false, fragment.applicationContext, fragment.language, false)
        if (!result) {
            if (!fragment.isViewDestroyed()) {
                launch(UI) { OptimizeDayHideWaiting(fragment).run() }
            }
            return
        }
        val optimizeTripResponse = fragment.getNetworkManager().execute (
            OptimizeTripRequest (
                fragment.tripDay.separator.placeListToPlaceListItemId,
                UserSharedPreferences.get().preferredTransportType,
                fragment.applicationContext!!,
                fragment.language)) as OptimizeTripResponse?
        val errorDescription = optimizeTripResponse?.userMessage
        // A null response and a non-OK API status both lead to the error screen, which gets the
        // response's message when there is one.
        if ((optimizeTripResponse == null) || !optimizeTripResponse.isApiStatusOK) {
            if (!fragment.isViewDestroyed()) {
                launch(UI) { OptimizeDayResultError(fragment, optimizeTripResponse?.userMessage).run() }
            }
            return
        }
        UserSharedPreferences.get ().setLastOptimizedDay (fragment.tripDay.separator.placeListToPlaceListItemId,
            System.currentTimeMillis ())
        // Syncs again after a successful optimization; a failure here only hides the waiting
        // state.
        if (!TripPlannerDataHelper.syncTrips (userId, false, fragment.applicationContext, fragment.language, false)) {
            if (!fragment.isViewDestroyed()) {
                launch(UI) { OptimizeDayHideWaiting(fragment).run() }
            }
            return
        }
        if (!fragment.isViewDestroyed()) {
            launch (UI) { OptimizeDayResultInfo (fragment, errorDescription).run() }
        }
    }
}

/*
 * Completes a list refresh by calling the fragment's finish().
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

internal fun TripOverviewFragment.refreshListFinishTask(scope: CoroutineScope) {
    finish()
}

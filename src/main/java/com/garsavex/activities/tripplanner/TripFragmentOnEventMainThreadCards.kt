/*
 * Applies a built card list on the UI context: stops the refresh spinner, clears the loading flag,
 * swaps the adapter data and reveals the list.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope

suspend fun CoroutineScope.onEventMainThreadCards(fragment: TripFragment, newItems: MutableList<PlaceListItemGridCardModel>) {
    with(fragment) {

        mSwipeRefreshLayout!!.isRefreshing = false
        mIsLoading = false

        with(mAdapter!!) {
            setDataSource(newItems)
        }

        // The argument is true only on the first load, because the flag is set right after.
        showPlaceListItems(!mInitialLoadingCompleted)
        setInitialLoadingCompleted(true)

    }
}

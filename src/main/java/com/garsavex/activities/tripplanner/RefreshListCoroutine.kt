package com.garsavex.activities.tripplanner

/**
 * The day overview refresh (DayOverviewFragment.refreshListData) as handed to its UI steps:
 * RefreshItemsCoroutine, RefreshPlaceListCoroutine, RefreshFinishCoroutine and
 * RefreshFinishAgainCoroutine.
 */
class RefreshListCoroutine(val fragment: DayOverviewFragment)

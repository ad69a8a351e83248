/*
 * Turns the fragment into a (TripPlace, Int) function that forwards each place-option tap to
 * onPlaceOptionTap.
 */
package com.garsavex.activities.tripplanner

class PlaceOptionTapReference (
        private val fragment: DayOverviewFragment) : (TripPlace, Int) -> Unit {
    override fun invoke (place: TripPlace, index: Int) {
        fragment.onPlaceOptionTap (place, index)
    }
}

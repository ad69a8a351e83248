/*
 * Function object that forwards a day and its sequence to the fragment's day-option handler.
 */
package com.garsavex.activities.tripplanner

class DayOptionTapReference(private val fragment: TripOverviewFragment) : (TripDay, Int) -> Unit {
    override fun invoke(day: TripDay, sequence: Int) {
        fragment.onDayOptionTap(day, sequence)
    }
}

/*
 * Event that carries saved and default place filter options, tagged with the hash code of the
 * requesting object so a receiver can check with isFor whether the event is meant for it.
 */
package com.garsavex.activities.fragments;

import com.garsavex.helpers.filtering.PlaceFilterOptions;

public class PlaceFilterOptionsLoadedEvent {

    private final int callerId;
    public final PlaceFilterOptions savedOptions;
    public final PlaceFilterOptions defaultOptions;

    PlaceFilterOptionsLoadedEvent(int callerId, PlaceFilterOptions savedOptions, PlaceFilterOptions defaultOptions) {
        this.callerId = callerId;
        this.savedOptions = savedOptions;
        this.defaultOptions = defaultOptions;
    }

    public boolean isFor(Object caller) {
        return getCallerId(caller) == callerId;
    }

    public static int getCallerId(Object caller) {
        return caller.hashCode();
    }
}

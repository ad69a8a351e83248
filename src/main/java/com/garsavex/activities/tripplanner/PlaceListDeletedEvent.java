package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Posted after a list was marked deleted.
 */
public class PlaceListDeletedEvent {
    public final PlaceList placeList;

    public PlaceListDeletedEvent(PlaceList placeList) {
        this.placeList = placeList;
    }
}

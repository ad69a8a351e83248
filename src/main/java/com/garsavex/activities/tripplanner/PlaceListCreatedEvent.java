package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Posted after a list was created.
 */
public class PlaceListCreatedEvent {
    public final PlaceList placeList;

    public PlaceListCreatedEvent(PlaceList placeList) {
        this.placeList = placeList;
    }
}

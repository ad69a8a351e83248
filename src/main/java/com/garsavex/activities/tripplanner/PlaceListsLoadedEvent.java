package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Posted with the lists of a guide and user, in their order.
 */
public class PlaceListsLoadedEvent {
    private final List<PlaceList> mPlaceLists;

    public PlaceListsLoadedEvent(List<PlaceList> placeLists) {
        mPlaceLists = placeLists;
    }

    /**
     * @return a copy the receiver may change
     */
    public List<PlaceList> newPlaceListsCopy() {
        return new ArrayList<>(mPlaceLists);
    }
}

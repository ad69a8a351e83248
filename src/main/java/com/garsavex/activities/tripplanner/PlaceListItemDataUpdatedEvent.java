/*
 * Carries one item and the data types just written for it, so a receiver can refresh only when a
 * type it shows is in updatedTypes. The list is stored as passed, without a copy.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.util.List;

/**
 * Posted after data rows of an item were written.
 */
public class PlaceListItemDataUpdatedEvent {
    public final PlaceListItem placeListItem;
    public final List<PlaceListItemDataType> updatedTypes;

    public PlaceListItemDataUpdatedEvent(PlaceListItem placeListItem, List<PlaceListItemDataType> updatedTypes) {
        this.placeListItem = placeListItem;
        this.updatedTypes = updatedTypes;
    }
}

/*
 * Reports that one item was removed from a set of lists, keeping the item, its optional poi and
 * the affected lists. Receivers filter it with the isFor overloads. The location check is shared
 * with ItemAddedToPlaceListEvent, so added and removed events match a location by the same rule.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Posted after an item was removed from one or more lists. The poi is the place the item stands
 * for, or null.
 */
public class ItemRemovedFromPlaceListsEvent {
    public final PlaceListItem placeListItem;
    public final ServerSideChapter poi;
    public final List<PlaceList> placeLists;

    public ItemRemovedFromPlaceListsEvent(PlaceListItem placeListItem, ServerSideChapter poi, List<PlaceList> placeLists) {
        this.placeListItem = placeListItem;
        this.poi = poi;
        this.placeLists = placeLists;
    }

    public ItemRemovedFromPlaceListsEvent(PlaceListItem placeListItem, ServerSideChapter poi, PlaceList placeList) {
        // Wraps the single list so that receivers always read placeLists as a list; singletonList
        // returns a fixed-size list of one.
        this(placeListItem, poi, Collections.singletonList(placeList));
    }

    public boolean isFor(UUID placeListItemId) {
        // A null item never matches; ids are compared by value with equals.
        return placeListItem != null && placeListItem.getPlaceListItemId().equals(placeListItemId);
    }

    public boolean isFor(int locationId) {
        return ItemAddedToPlaceListEvent.isForLocation(placeListItem, poi, locationId);
    }
}

package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.UUID;

/**
 * Posted after an item was added to a list. The poi is the place the item stands for, or null.
 */
public class ItemAddedToPlaceListEvent {
    public final PlaceListToPlaceListItem mapping;
    public final PlaceList placeList;
    public final PlaceListItem placeListItem;
    public final ServerSideChapter poi;

    public ItemAddedToPlaceListEvent(PlaceListToPlaceListItem mapping, PlaceList placeList,
                                     PlaceListItem placeListItem, ServerSideChapter poi) {
        this.mapping = mapping;
        this.placeList = placeList;
        this.placeListItem = placeListItem;
        this.poi = poi;
    }

    public boolean isFor(UUID placeListItemId) {
        return placeListItem != null && placeListItem.getPlaceListItemId().equals(placeListItemId);
    }

    public boolean isFor(int locationId) {
        return isForLocation(placeListItem, poi, locationId);
    }

    /**
     * True when the item stands for the location, by its location data or by its poi.
     */
    static boolean isForLocation(PlaceListItem item, ServerSideChapter poi, int locationId) {
        if (poi != null && poi.getLocationId() == locationId) {
            return true;
        }
        if (item == null) {
            return false;
        }
        Integer itemLocationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
        return itemLocationId != null && itemLocationId == locationId;
    }
}

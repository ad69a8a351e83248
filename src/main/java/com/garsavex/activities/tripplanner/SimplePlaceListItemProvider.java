package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;

/**
 * Supplies an item that already exists, e.g. a custom pin.
 */
public class SimplePlaceListItemProvider implements PlaceListItemProvider {
    private final PlaceListItem mPlaceListItem;

    public SimplePlaceListItemProvider(PlaceListItem placeListItem) {
        mPlaceListItem = placeListItem;
    }

    @Override
    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }
}

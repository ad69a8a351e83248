package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Posted by LoadPlaceListItemsTask with the ordered mappings of a list (without separators), one
 * card per mapping in the same order, the POIs by item id and the guide's fallback chapter.
 */
public class PlaceListItemsLoadedEvent {
    private final PlaceList mPlaceList;
    private final List<PlaceListToPlaceListItem> mPlaceListItems;
    private final Map<UUID, ServerSideChapter> mItemIdToPoiMap;
    private final List<PlaceListItemCardModel> mPlaceListItemCardModels;
    private final ServerSideChapter mFallbackChapter;

    public PlaceListItemsLoadedEvent(PlaceList placeList, List<PlaceListToPlaceListItem> placeListItems,
                                     Map<UUID, ServerSideChapter> itemIdToPoiMap,
                                     List<PlaceListItemCardModel> placeListItemCardModels,
                                     ServerSideChapter fallbackChapter) {
        mPlaceList = placeList;
        mPlaceListItems = placeListItems;
        mItemIdToPoiMap = itemIdToPoiMap;
        mPlaceListItemCardModels = placeListItemCardModels;
        mFallbackChapter = fallbackChapter;
    }

    /**
     * True when the items are those of the given list (compared by id).
     */
    public boolean isFor(PlaceList placeList) {
        return placeList != null && mPlaceList.getPlaceListId().equals(placeList.getPlaceListId());
    }

    public List<PlaceListToPlaceListItem> getPlaceListItems() {
        return mPlaceListItems;
    }

    public Map<UUID, ServerSideChapter> getItemIdToPoiMap() {
        return mItemIdToPoiMap;
    }

    public ServerSideChapter getFallbackChapter() {
        return mFallbackChapter;
    }

    /**
     * @return a copy of the cards the receiver may add header cards to
     */
    public List<PlaceListItemGridCardModel> newPlaceListItemCardModels() {
        return new ArrayList<PlaceListItemGridCardModel>(mPlaceListItemCardModels);
    }
}

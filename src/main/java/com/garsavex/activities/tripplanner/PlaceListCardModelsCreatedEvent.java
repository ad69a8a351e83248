package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Posted by CreatePlaceListCardModelsTask with the cards of the lists, in list order, and per list
 * its item count, first item and whether it has unsynced changes. Each getter returns a copy the
 * receiver may change.
 */
public class PlaceListCardModelsCreatedEvent {
    private final List<PlaceListGridCardModel> mPlaceListCardModels;
    private final Map<UUID, Integer> mPlaceListIdToNonSeparatorChildCountMap;
    private final Map<UUID, PlaceListItem> mPlaceListIdToFirstNonSeparatorChildMap;
    private final Set<UUID> mUnsyncedPlaceListIds;

    public PlaceListCardModelsCreatedEvent(List<? extends PlaceListGridCardModel> placeListCardModels,
                                           Map<UUID, Integer> placeListIdToNonSeparatorChildCountMap,
                                           Map<UUID, PlaceListItem> placeListIdToFirstNonSeparatorChildMap,
                                           Set<UUID> unsyncedPlaceListIds) {
        mPlaceListCardModels = new ArrayList<>(placeListCardModels);
        mPlaceListIdToNonSeparatorChildCountMap = placeListIdToNonSeparatorChildCountMap;
        mPlaceListIdToFirstNonSeparatorChildMap = placeListIdToFirstNonSeparatorChildMap;
        mUnsyncedPlaceListIds = unsyncedPlaceListIds;
    }

    public List<PlaceListGridCardModel> newPlaceListCardModelsCopy() {
        return new ArrayList<>(mPlaceListCardModels);
    }

    public Map<UUID, Integer> newPlaceListIdToNonSeparatorChildCountMapCopy() {
        return new HashMap<>(mPlaceListIdToNonSeparatorChildCountMap);
    }

    /**
     * Lists without items map to null.
     */
    public Map<UUID, PlaceListItem> newPlaceListIdToFirstNonSeparatorChildMapCopy() {
        return new HashMap<>(mPlaceListIdToFirstNonSeparatorChildMap);
    }

    public Set<UUID> newUnsyncedPlaceListIds() {
        return new HashSet<>(mUnsyncedPlaceListIds);
    }
}

/*
 * Runs on an AsyncTask background thread. For each place list it reads the count and the first of
 * the list's non-separator children, and whether the list is among the unsynced lists of its guide
 * and user, then builds the card model from those values. The per-list values are also collected
 * in maps keyed by list id and posted with the models, so subscribers can reuse them without
 * querying again. Cancellation is checked before each list and again before posting.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import de.greenrobot.event.EventBus;

/**
 * Builds one card per list, in the given order, and posts them in a PlaceListCardModelsCreatedEvent.
 * Nothing is posted on failure or cancellation.
 */
public class CreatePlaceListCardModelsTask extends AsyncTask<Void, Void, Void> {
    private final List<PlaceList> mPlaceLists;
    private final Context mContext;

    public CreatePlaceListCardModelsTask(List<PlaceList> placeLists, Context context) {
        // Copied, so the caller may change its list while this runs.
        mPlaceLists = new ArrayList<>(placeLists);
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<PlaceListCardModel> models = new ArrayList<>(mPlaceLists.size());
        Map<UUID, Integer> childCounts = new HashMap<>();
        Map<UUID, PlaceListItem> firstChildren = new HashMap<>();
        Set<UUID> unsyncedIds = new HashSet<>();

        try {
            for (PlaceList placeList : mPlaceLists) {
                if (isCancelled()) {
                    return null;
                }

                int childCount = TripPlannerDataHelper.getNonSeparatorChildCount(placeList);
                PlaceListItem firstChild = TripPlannerDataHelper.getFirstNonSeparatorChild(placeList);

                boolean isUnsynced = TripPlannerDataHelper.getUnsyncedPlaceListIds(placeList.getGuideId(), placeList.getUserId())
                        .contains(placeList.getPlaceListId());

                // The maps are keyed by list id, so two lists with the same id leave only the
                // later list's values in the maps, while both still get a card.
                childCounts.put(placeList.getPlaceListId(), childCount);
                firstChildren.put(placeList.getPlaceListId(), firstChild);
                if (isUnsynced) {
                    unsyncedIds.add(placeList.getPlaceListId());
                }

                models.add(TripPlannerDecorationHelper.newPlaceListCardModel(placeList, isUnsynced, firstChild, childCount, mContext));
            }
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not create the PlaceList card models!", e);
            return null;
        }

        if (!isCancelled()) {
            EventBus.getDefault().post(new PlaceListCardModelsCreatedEvent(models, childCounts, firstChildren, unsyncedIds));
        }

        return null;
    }
}

package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.sql.SQLException;
import java.util.List;

/**
 * Writes the data rows of the given types of an item in the background; the values must already
 * be set on the item.
 */
public class UpdatePlaceListItemDataTask extends AsyncTask<Void, Void, Void> {
    private final PlaceListItem mPlaceListItem;
    private final List<PlaceListItemDataType> mTypesToUpdate;

    public UpdatePlaceListItemDataTask(PlaceListItem placeListItem, List<PlaceListItemDataType> typesToUpdate) {
        mPlaceListItem = placeListItem;
        mTypesToUpdate = typesToUpdate;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            TripPlannerDataHelper.updatePlaceListItemData(mPlaceListItem, mTypesToUpdate);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not update data " + mTypesToUpdate + " of PlaceListItem " + mPlaceListItem + ".", e);
        }
        return null;
    }
}

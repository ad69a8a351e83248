package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Stores the new order of the lists after one was dragged to another position.
 */
public class UpdatePlaceListSequenceAfterReorderTask extends AsyncTask<Void, Void, Void> {
    private final int mGuideId;
    private final long mUserId;
    private final UUID mMovedPlaceListId;
    private final int mFirstChangeSequence;
    private final int mLastChangeSequence;
    private final boolean mIncrement;

    /**
     * @param firstChangeSequence the first sequence that shifts (inclusive)
     * @param lastChangeSequence  the last sequence that shifts (inclusive)
     * @param increment           true if the shifted sequences are incremented, false if decremented
     */
    public UpdatePlaceListSequenceAfterReorderTask(int guideId, long userId, UUID movedPlaceListId,
                                                   int firstChangeSequence, int lastChangeSequence, boolean increment) {
        mGuideId = guideId;
        mUserId = userId;
        mMovedPlaceListId = movedPlaceListId;
        mFirstChangeSequence = firstChangeSequence;
        mLastChangeSequence = lastChangeSequence;
        mIncrement = increment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            TripPlannerDataHelper.updatePlaceListSequenceAfterReorder(mGuideId, mUserId, mMovedPlaceListId,
                    mFirstChangeSequence, mLastChangeSequence, mIncrement);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not update the sequence of PlaceList " + mMovedPlaceListId + ".", e);
        }
        return null;
    }
}

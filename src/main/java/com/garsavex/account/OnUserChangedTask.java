package com.garsavex.account;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

/**
 * Asynchronous task executed when the signed in user changed (sign-in, sign-up or sign-out).
 */
public class OnUserChangedTask extends AsyncTask<Void, Void, Void> {

    private final long mNewUserId;
    private Language mLanguage;

    /**
     * @param newUserId the id of the new user, 0 if the user signed out
     * @param context   unused; the managers hold the application context
     */
    public OnUserChangedTask(long newUserId, Language language, Context context) {
        super();
        mNewUserId = newUserId;
        mLanguage = language;
    }

    /**
     * Runs off the main thread: rebuilds the guide and package lists for the new user, then syncs
     * the new user's guides and trips.
     */
    @Override
    protected Void doInBackground(Void... params) {
        final GuideManager guideManager = GuideManager.getInstance();
        guideManager.updateGuideList(mNewUserId, mLanguage);
        guideManager.updatePackageList(mNewUserId, mLanguage);
        guideManager.onUserChanged(mNewUserId, mLanguage);
        TripPlannerDataHelper.onUserChanged(mNewUserId);
        mLanguage = null;
        return null;
    }
}

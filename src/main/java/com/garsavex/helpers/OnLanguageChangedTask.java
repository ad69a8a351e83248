package com.garsavex.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.Language;

/**
 * Asynchronous task executed on language change
 */
public class OnLanguageChangedTask extends AsyncTask<Void, Void, Void> {

    private Language mLanguage;
    private Context mApplicationContext;

    public OnLanguageChangedTask(Language language, Context context) {
        super();
        mLanguage = language;
        mApplicationContext = context;
    }

    /**
     * Runs off the main thread: reloads the guide and package lists for the signed-in user in the
     * new language, then reinitializes the ElneVia SDK with it.
     */
    @Override
    protected Void doInBackground(Void... params) {
        final long userId = UserAccountManager.getInstance().getSignedInUserId();
        final GuideManager guideManager = GuideManager.getInstance();
        guideManager.updateGuideList(userId, mLanguage);
        guideManager.updatePackageList(userId, mLanguage);
        ElneViaSdkManager.getInstance().initialize(mApplicationContext, mLanguage);
        // Cleared so the finished task keeps no reference to the context.
        mLanguage = null;
        mApplicationContext = null;
        return null;
    }

}

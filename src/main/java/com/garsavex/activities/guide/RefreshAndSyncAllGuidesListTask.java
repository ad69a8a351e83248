/*
 * Refreshes the server-listed guides, then syncs down for one user and language, and posts
 * RefreshAndSyncAllGuidesFinishedEvent once both calls return.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

public class RefreshAndSyncAllGuidesListTask implements Runnable {

    private Language mLanguage;
    private long mUserId;

    RefreshAndSyncAllGuidesListTask(long userId, Language language) {
        this.mUserId = userId;
        this.mLanguage = language;
    }

    @Override
    public void run() {
        final GuideManager guideManager = GuideManager.getInstance();
        guideManager.refreshServerListedGuides(this.mUserId, this.mLanguage);
        guideManager.syncDown(this.mUserId, true, this.mLanguage);

        // Drops the language reference once it has been used, and keeps the user id.
        this.mLanguage = null;

        EventBus.getDefault().post(new RefreshAndSyncAllGuidesFinishedEvent());
    }
}

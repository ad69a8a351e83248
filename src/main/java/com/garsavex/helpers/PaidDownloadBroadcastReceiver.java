/*
 * Reacts to a paid-download broadcast by reading the guide id, language and user id from its
 * extras and, once the guide is downloaded, logging a preview reminder conversion when one is due
 * and cancelling that guide's preview purchase reminders. Missing or default extras end the
 * handling without a log, except for an empty bundle.
 */
package com.garsavex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.DataController;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.notification.CrmNotificationType;
import com.garsavex.notification.TwNotificationManager;

/**
 * BroadcastReceiver that listens to paid guide downloads.
 * <p>
 * This clears any scheduled preview purchase reminder notifications.
 */
public class PaidDownloadBroadcastReceiver extends BroadcastReceiver {

    public static final String PAID_DOWNLOAD_INTENT_ACTION = "com.garsavex.intent.ACTION_PAID_DOWNLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            // Each guard uses the extra's default as the missing marker: 0 for guideId, null for
            // language and -1 for userId; any of these stops processing silently.
            final int guideId = intent.getIntExtra("guideId", 0);
            if (guideId != 0) {
                // The language is only checked for presence; nothing below uses it.
                final Language language = (Language) intent.getSerializableExtra("language");
                if (language != null) {
                    final long userId = intent.getLongExtra("userId", -1);
                    if (userId != -1) {
                        final GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
                        final TransientGuide guide = guideDataModel != null ? guideDataModel.getTransientGuide() : null;
                        if (guideDataModel != null && guideDataModel.isDownloaded() && guide != null) {
                            final Context appContext = context.getApplicationContext();
                            final UserSharedPreferences userPrefs = DataController.getInstance().getUserSharedPreferences();
                            // log reminder convert event
                            if (guideDataModel.isAccessible(userId) && userPrefs.isPendingCrmReminderConversion(CrmNotificationType.PREVIEW_PURCHASE_REMINDER)) {
                                AnalyticsManager.getInstance().logCrmReminderConverted(appContext, CrmNotificationType.PREVIEW_PURCHASE_REMINDER, guide, userPrefs.getCrmPreviewUpgradeReminderNotificationCount(guide));
                            }
                            // cancel reminders
                            TwNotificationManager.cancelPreviewPurchaseReminders(appContext, guide, true);
                        } else {
                            // Reached when the guide is not in the current list, is not
                            // downloaded, or has no transient guide.
                            TwLog.d(getClass(), "Empty resultSet!");
                        }
                    }
                }
            }
        } else {
            TwLog.d(getClass(), "Empty bundle!");
        }
    }

}

/*
 * Turns preview-reminder intents from the CRM into local notifications, one per guide, and on
 * Android 5.0 and later stacks them under an inbox-style group summary. onCreateNotification
 * checks the intent extras, shows the single notification, records the reminder in the static
 * pending set through updateSummaryNotification, then increments a stored counter and logs
 * analytics. Delete intents carry the serialized reminder back to onNotificationDismissed:
 * dismissing the summary empties the set, and dismissing a single reminder removes it and then
 * rebuilds or collapses the summary. A click opens the guides page when more than one reminder is
 * pending, otherwise that guide's start screen, and then empties the set.
 */
package com.garsavex.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.NotificationDismissedHandlerActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * When a preview count notification is received from the CRM, this class creates a local notification
 */
public class PreviewPurchaseReminderHandler implements CrmNotificationHandler {

    /**
     * The same key is used for the intent extra and for the delete-intent bundle, so the click and
     * dismiss handlers read the reminder back with this key from either kind of notification.
     */
    final public static String KEY_PENDING_PREVIEW_PURCHASE_REMINDER = "PENDING_PREVIEW_PURCHASE_REMINDER";

    /**
     * Notification group key for preview reminder notifications (Android 5.0+)
     */
    private static final String NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER = "com.garsavex.notification.group.PREVIEW_REMINDER";

    /**
     * All of the currently pending notifications
     */
    private static final Set<PendingPreviewPurchaseReminder> PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS = new LinkedHashSet<>();

    /**
     * ID of the group summary notification
     */
    private static int SUMMARY_NOTIFICATION_ID = (int) System.currentTimeMillis();

    public PreviewPurchaseReminderHandler() {
        //do nothing
    }

    /**
     * Each required extra is checked in turn and a failing check drops the intent without notice:
     * the guide id and ordinal must be nonzero, and the language and name must be non-null.
     */
    @Override
    public void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        // getIntExtra returns the default 0 when the extra is absent, so 0 is treated as "no
        // guide".
        int guideId = intent.getIntExtra("CRM_NOTIFICATION_GUIDE_ID", 0);

        if (guideId != 0) {
            // The trip id is not validated and may stay 0; it only takes part in the reminder's
            // identity and notification id.
            int tripId = intent.getIntExtra("CRM_NOTIFICATION_TRIP_ID", 0);

            String languageStr = intent.getStringExtra("CRM_NOTIFICATION_LANGUAGE");

            if (languageStr != null) {
                Language language = Language.valueOf(languageStr);

                //check local cache to verify we haven't already bought this guide
                boolean purchased = GuideManager.getInstance().getCurrentGuideList().isValue(guideId);

                if (!purchased) {
                    int ordinal = intent.getIntExtra("CRM_NOTIFICATION_ORDINAL", 0);

                    if (ordinal != 0) {
                        String name = intent.getStringExtra("CRM_NOTIFICATION_GUIDE_NAME");

                        if (name != null) {
                            final PendingPreviewPurchaseReminder reminder = new PendingPreviewPurchaseReminder(guideId, tripId, language, name, ordinal);
                            // The single notification is posted before the reminder is added to
                            // the pending set. With only one reminder pending,
                            // updateSummaryNotification returns without building a summary.
                            showSingleNotification(reminder, context, notificationManager);

                            updateSummaryNotification(context, notificationManager, true, reminder);

                            // The incremented per-guide, trip and language count is what gets
                            // reported as shown.
                            int legacyCount = DataController.getInstance().getUserSharedPreferences().incrementCrmPreviewUpgradeReminderNotificationCount(reminder.getGuideId(), reminder.getTripId(), reminder.getLanguage());

                            AnalyticsManager.getInstance().logCrmReminderShown(context, CrmNotificationType.PREVIEW_PURCHASE_REMINDER, legacyCount);
                        }
                    }
                }
            }
        }
    }

    /**
     * For the summary notification, the extra read here is the reminder that triggered the latest
     * summary rebuild, so only its guide id is checked for purchase.
     */
    @Override
    public void onNotificationClicked(AbstractFragmentActivity activity, Bundle data) {
        if (activity != null && data != null) {
            PendingPreviewPurchaseReminder reminder
                = (PendingPreviewPurchaseReminder)data.getSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER);

            if (reminder != null) {
                //check local cache to verify we haven't already bought this guide
                boolean purchased = GuideManager.getInstance().getCurrentGuideList().isValue(reminder.getGuideId());

                if (!purchased) {
                    // With several reminders pending, a sticky event selects the guides page
                    // instead of opening one guide. Being sticky, the event is kept for a
                    // subscriber that registers after it is posted.
                    if (PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size() > 1) {
                        EventBus.getDefault().postSticky(
                                new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
                    } else {
                        // Only an already cached listed guide can be opened; a null lookup starts
                        // nothing.
                        Guide guide = GuideManager.getInstance().getCachedServerListedGuide(reminder.getGuideId(), reminder.getLanguage());

                        if (guide != null) {
                            activity.startActivity(GuideStartActivity.newIntent(guide, activity));
                        }
                    }

                    // The set is emptied only on this unpurchased path, so the next reminder
                    // starts a fresh group.
                    PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.clear();

                    // The count is read, not incremented, so the click is logged with the count
                    // reached when the reminder was shown.
                    int legacyCount = DataController.getInstance().getUserSharedPreferences().getCrmPreviewUpgradeReminderNotificationCount(reminder.getGuideId(), reminder.getTripId(), reminder.getLanguage());

                    AnalyticsManager.getInstance().logCrmReminderClicked(activity, CrmNotificationType.PREVIEW_PURCHASE_REMINDER, legacyCount);
                }
            }
        }
    }

    /**
     * Requires a context, extras and a notification manager; without them the dismiss is ignored
     * and the pending set keeps the entry.
     */
    @Override
    public void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        if (context != null) {
            Bundle intentExtras = intent != null ? intent.getExtras() : null;

            if (intentExtras != null && notificationManager != null) {
                PendingPreviewPurchaseReminder pendingNotification
                    = (PendingPreviewPurchaseReminder)intentExtras.getSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER);

                if (pendingNotification != null) {
                    // The summary's delete intent copies its content-intent extras, which include
                    // pn_id set to SUMMARY_NOTIFICATION_ID. The single notification's bundle holds
                    // only the reminder, so here the id falls back to 0 and the else branch runs.
                    int intentId = intent.getIntExtra("pn_id", 0);

                    if (intentId == SUMMARY_NOTIFICATION_ID) {
                        PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.clear();
                        notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
                    } else {
                        // Equality ignores name and ordinal, so this copy matches the stored entry
                        // with the same guide, trip and language.
                        PendingPreviewPurchaseReminder notificationToRemoveWithoutExtras = new PendingPreviewPurchaseReminder(
                            pendingNotification.getGuideId(),
                            pendingNotification.getTripId(),
                            pendingNotification.getLanguage(),
                            pendingNotification.getName(),
                            pendingNotification.getOrdinal());

                        updateSummaryNotification(context, notificationManager, false, notificationToRemoveWithoutExtras);
                    }
                }
            }
        }
    }

    /**
     * Nothing is shown unless a server config with OK status and a CRM string map is available.
     * The caller adds the reminder to the pending set either way.
     */
    private void showSingleNotification(PendingPreviewPurchaseReminder pendingNotification, Context context, NotificationManagerCompat notificationManager) {
        ServerConfig serverConfig = AppState.getInstance().getServerConfig();

        if (serverConfig != null
            && serverConfig.isStatusOK()
            && serverConfig.getCrmNotificationStrings() != null) {

            final CrmNotificationType crmNotificationType = CrmNotificationType.PREVIEW_PURCHASE_REMINDER;
            final String pushTag = crmNotificationType.name();
            // A repeat reminder for the same guide and trip gets the same id and replaces the
            // earlier notification. For example, guide 12 and trip 5 hash the string
            // "125PREVIEW_PURCHASE_REMINDER".
            final int id = ("" + pendingNotification.getGuideId() + pendingNotification.getTripId() + pushTag).hashCode();

            final String message;

            // Ordinals 1 to 3 pick the step text. Any other value logs an error and returns
            // without posting.
            switch (pendingNotification.getOrdinal()) {
                case 1: {
                    message = serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_1");
                    break;
                }

                case 2: {
                    message = serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_2");
                    break;
                }

                case 3: {
                    message = serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_3");
                    break;
                }

                default: {
                    TwLog.e(getClass(), "Invalid ordinal for preview reminder notification: " + pendingNotification.getOrdinal());
                    return;
                }
            }

            // Every "%s" in the server text is replaced by the guide name; for example, "Still
            // want %s?" with name "Rome" becomes "Still want Rome?".
            String fullMessage = message.replace("%s", pendingNotification.getName());

            final Intent showMainActivityIntent = new Intent(context.getApplicationContext(), Main.class);
            showMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            showMainActivityIntent.setAction(pushTag);

            showMainActivityIntent.addCategory(TwNotificationManager.class.getName());
            showMainActivityIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");

            showMainActivityIntent.putExtra(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, pendingNotification);
            showMainActivityIntent.addCategory(TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER);
            // pn_id carries this notification's own id, the value onNotificationDismissed compares
            // with the summary id.
            showMainActivityIntent.putExtra("pn_id", id);

            // A time-based request code with FLAG_CANCEL_CURRENT gives each notification its own
            // PendingIntent, so its extras are not overwritten by a later reminder's.
            PendingIntent resultPendingIntent
                    = PendingIntent.getActivity(context.getApplicationContext(),
                            (int) System.currentTimeMillis(), showMainActivityIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            // The delete intent carries only the reminder, with no pn_id.
            Bundle extras = new Bundle();
            extras.putSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, pendingNotification);

            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(fullMessage)
                    .setContentTitle(context.getString(R.string.preview_restriction_info_title_free_preview))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(fullMessage))
                    .setContentIntent(resultPendingIntent)
                    .setDeleteIntent(NotificationDismissedHandlerActivity.newDismissIntent(context, pushTag, null, extras))
                    .setColor(ContextCompat.getColor(context, R.color.color_primary));

            // Grouping happens only from Lollipop on, matching updateSummaryNotification, which
            // does nothing on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setGroup(NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER);
            }

            ChannelTemplate channelTemplate = ChannelTemplate.MY_GUIDES;

            TwNotificationManager.show(mBuilder, id, channelTemplate.build(context), context);
        }
    }

    /**
     * presenting=true adds the reminder and false removes it; the set size that remains decides
     * the outcome. One added reminder: no summary. More than one after removal: the summary is
     * rebuilt, so with three pending, one dismiss leaves a two-line summary. Exactly one left: the
     * summary is cancelled and the survivor is re-posted. None left: the summary is cancelled.
     */
    public void updateSummaryNotification(Context context, NotificationManagerCompat notificationManager, boolean presenting, PendingPreviewPurchaseReminder previewPurchaseReminder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (presenting) {
                // A LinkedHashSet ignores a reminder equal to one already stored, so the stored
                // name and ordinal are kept, and inbox lines follow the order in which reminders
                // were first added.
                PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.add(previewPurchaseReminder);

                if (PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size() == 1) {
                    //do nothing unless there are 2 or more pending notifications
                    return;
                }
            } else {
                PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.remove(previewPurchaseReminder);

                int unreadSize = PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size();

                if (unreadSize > 1) {
                    //update the summary with the remaining notifications
                } else if (unreadSize == 1) {
                    notificationManager.cancel(SUMMARY_NOTIFICATION_ID);

                    PendingPreviewPurchaseReminder pendingNotification
                        = PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.iterator().next();

                    // showSingleNotification recomputes the same id from guide, trip and tag, so
                    // this re-posts over the remaining notification instead of adding a new one.
                    showSingleNotification(pendingNotification, context, notificationManager);
                    return;
                } else {
                    //no pending notifications left!
                    notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
                    return;
                }
            }

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // One inbox line per pending reminder, showing only its name.
            for (PendingPreviewPurchaseReminder pendingNotification : PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS) {
                inboxStyle.addLine(pendingNotification.getName());
            }

            final Intent pressNotificationIntent = new Intent(context.getApplicationContext(), Main.class);
            pressNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final CrmNotificationType notificationType = CrmNotificationType.PREVIEW_PURCHASE_REMINDER;
            pressNotificationIntent.setAction(notificationType.name());
            pressNotificationIntent.addCategory(TwNotificationManager.class.getName());
            pressNotificationIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");

            // On removal this is the reminder just dismissed, which a later click on the summary
            // uses for its purchase check and analytics.
            pressNotificationIntent.putExtra(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, previewPurchaseReminder);
            pressNotificationIntent.addCategory(TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER);
            // Marks the intent as coming from the summary so a dismiss clears the whole set.
            pressNotificationIntent.putExtra("pn_id", SUMMARY_NOTIFICATION_ID);

            PendingIntent resultPendingIntent
                    = PendingIntent.getActivity(context.getApplicationContext(),
                            (int) System.currentTimeMillis(), pressNotificationIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            // The delete intent reuses this content intent's action and extras, so pn_id and the
            // reminder reach onNotificationDismissed.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())
                    .setContentIntent(resultPendingIntent)
                    .setDeleteIntent(NotificationDismissedHandlerActivity.newDismissIntent(context, pressNotificationIntent.getAction(), null, pressNotificationIntent.getExtras()))
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.preview_reminder_group_title))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setStyle(inboxStyle
                            .setBigContentTitle(context.getString(R.string.preview_reminder_group_title))
                            .setSummaryText(context.getString(R.string.preview_restricted_upgrade_button)))
                    .setGroup(NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER)
                    .setColor(ContextCompat.getColor(context, R.color.color_primary))
                    .setGroupSummary(true);

            TwNotificationManager.show(builder, SUMMARY_NOTIFICATION_ID, ChannelTemplate.MY_GUIDES.build(context), context);
        }
    }


    /**
     * Serialized into intent extras and bundles. Its identity for the pending set is guide id,
     * trip id and language only.
     */
    public final static class PendingPreviewPurchaseReminder implements Serializable {

        private final int mGuideId;

        private final int mTripId;

        private final Language mLanguage;

        private final String mName;

        private final int mOrdinal;

        public PendingPreviewPurchaseReminder(int guideId, int tripId, Language language, String name, int ordinal) {
            this.mGuideId = guideId;
            this.mTripId = tripId;
            this.mLanguage = language;
            this.mName = name;
            this.mOrdinal = ordinal;
        }

        public int getGuideId() {
            return mGuideId;
        }

        public int getTripId() {
            return mTripId;
        }

        public Language getLanguage() {
            return mLanguage;
        }

        public String getName() {
            return mName;
        }

        public int getOrdinal() {
            return mOrdinal;
        }

        @Override
        public String toString() {
            return "PendingPreviewPurchaseReminder{" +
                   "mGuideId=" + mGuideId +
                   ", mTripId=" + mTripId +
                   ", mLanguage=" + mLanguage +
                   ", mName='" + mName + '\'' +
                   ", mOrdinal=" + mOrdinal +
                   '}';
        }

        /**
         * Name and ordinal are left out, so a later reminder step for the same guide counts as a
         * duplicate.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PendingPreviewPurchaseReminder that = (PendingPreviewPurchaseReminder) o;

            if (mGuideId != that.mGuideId) return false;
            if (mTripId != that.mTripId) return false;
            return mLanguage == that.mLanguage;

        }

        @Override
        public int hashCode() {
            int result = mGuideId;
            result = 31 * result + mTripId;
            result = 31 * result + mLanguage.hashCode();
            return result;
        }
    }
}

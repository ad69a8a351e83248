package com.garsavex.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.NotificationDismissedHandlerActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

/**
 * Reminds users who have no guide yet to get one. The reminders stop once the user has a guide
 * or a package, or swipes a reminder away.
 */
public class NoGuideReminderHandler implements CrmNotificationHandler {

    private static final CrmNotificationType TYPE = CrmNotificationType.NO_GUIDE_REMINDER;

    public NoGuideReminderHandler() {
        //do nothing
    }

    @Override
    public void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        final int ordinal = intent.getIntExtra(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0);
        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();

        if (hasGuide()) {
            // The user got a guide in the meantime
            TwNotificationManager.cancelNoGuideReminders(context, false);
            return;
        }

        if (ordinal < 1 || ordinal > 3 || serverConfig == null || !serverConfig.isStatusOK()
                || serverConfig.getCrmNotificationStrings() == null) {
            return;
        }

        final String message = serverConfig.getCrmNotificationStrings().get("mobile_crm_no_guide_notification_text_step_" + ordinal);
        if (message == null) {
            TwLog.i(getClass(), "No text defined for no-guide reminder " + ordinal + ", skipping it.");
            return;
        }

        // The id matches the one TwNotificationManager.cancelNoGuideReminders removes
        showCrmNotification(context, TYPE, ordinal, message, ChannelTemplate.MY_GUIDES);

        DataController.getInstance().getUserSharedPreferences().incrementCrmNoGuideReminderNotificationCount();
        AnalyticsManager.getInstance().logCrmReminderShown(context, TYPE, ordinal);
    }

    /**
     * Shows a CRM notification that opens Main with the type's action, its category and the
     * ordinal; its id is the hash of the action.
     */
    static void showCrmNotification(final Context context, final CrmNotificationType type, final int ordinal,
                                    final String message, final ChannelTemplate channel) {
        final String action = type.name();
        final Intent showMainActivityIntent = new Intent(context.getApplicationContext(), Main.class);
        showMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        showMainActivityIntent.setAction(action);
        showMainActivityIntent.addCategory(TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER);
        showMainActivityIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        showMainActivityIntent.putExtra(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, ordinal);

        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                (int) System.currentTimeMillis(), showMainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final Bundle extras = new Bundle();
        extras.putInt(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, ordinal);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(NotificationDismissedHandlerActivity.newDismissIntent(context, action, null, extras))
                .setColor(ContextCompat.getColor(context, R.color.color_primary));

        TwNotificationManager.show(builder, action.hashCode(), channel.build(context), context);
    }

    /**
     * Opens the guides page.
     */
    @Override
    public void onNotificationClicked(AbstractFragmentActivity activity, Bundle data) {
        if (activity != null) {
            EventBus.getDefault().postSticky(
                    new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
            AnalyticsManager.getInstance().logCrmReminderClicked(activity, TYPE,
                    data.getInt(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
        }
    }

    /**
     * Swiping a reminder away opts out of the reminders.
     */
    @Override
    public void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        DataController.getInstance().getUserSharedPreferences().updateNoGuideReminderOptOutDate(TYPE);
        TwNotificationManager.cancelNoGuideReminders(context, false);
        AnalyticsManager.getInstance().logCrmReminderOptOut(context, TYPE,
                intent.getIntExtra(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
    }

    /**
     * The user bought the item: no reminders are needed any more. A purchase within the
     * conversion window after a reminder was tapped counts as its conversion.
     */
    public void onItemPurchased(PurchasableItem purchasableItem, Context context) {
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        if (userSharedPreferences.isPendingCrmReminderConversion(TYPE)) {
            AnalyticsManager.getInstance().logCrmReminderConverted(context, TYPE, purchasableItem,
                    userSharedPreferences.getCrmNoGuideReminderNotificationCount());
        }
        TwNotificationManager.cancelNoGuideReminders(context, true);
    }

    /**
     * A purchase of the user was restored: no reminders are needed any more.
     */
    public void onItemRestored(PurchasableItem purchasableItem, Context context) {
        TwNotificationManager.cancelNoGuideReminders(context, false);
    }

    /**
     * @return whether the user has a downloaded or accessible guide, as when scheduling
     */
    private static boolean hasGuide() {
        final long userId = UserAccountManager.getInstance().getSignedInUserId();
        for (GuideDataModel guide : GuideManager.getInstance().getCurrentGuideList().getImmutableMyGuidesList()) {
            if (guide.isDownloaded() || guide.isAccessible(userId)) {
                return true;
            }
        }
        return false;
    }
}

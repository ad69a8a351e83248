/*
 * Receives GCM broadcasts and acts on the "pn_type" extra: message pushes become tray
 * notifications, and trip or guide sync pushes start a sync at once when the app is in the
 * foreground, or else set a pending flag in user preferences. onReceive stores the context in
 * mContext, and sendNotification uses it to build the launch intent and the notification, so
 * sendNotification must only run after onReceive has set it. Send-error and deleted message types
 * are acknowledged with RESULT_OK and not processed further.
 */
package com.garsavex.notification.gcm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.AppState;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.notification.ChannelTemplate;
import com.garsavex.notification.TwNotificationChannel;
import com.garsavex.notification.TwNotificationManager;

/**
 * The GCM broadcast receiver handles incoming notifications from the GCM service.
 * <p>Message notifications ("message" extra) get displayed in the notification tray, sync notifications
 * trigger a trip or guide sync.</p>
 *
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    
    // Push notification types
    public static final int PUSH_NOTIFICATION_MESSAGE = 1;
    /**
     * Values of the "pn_type" extra; a numeric type other than these three matches no switch case
     * and is ignored.
     */
    public static final int PUSH_NOTIFICATION_SYNC_TRIPS = 2;
    public static final int PUSH_NOTIFICATION_SYNC_GUIDES = 3;

    // Push notification property names
    public static final String KEY_PUSH_NOTIFICATION_TYPE = "pn_type";
    /**
     * Key read from the push and also written into the tap intent, so Main can see which push
     * opened it.
     */
    public static final String NOTIFICATION_ID = "pn_id";
    public static final String KEY_PUSH_NOTIFICATION_MESSAGE = "message";
    public static final String KEY_PUSH_NOTIFICATION_LINK = "pn_link";
    /**
     * The channel id and name are used only as a pair; if either is missing, the news channel
     * template is used instead.
     */
    public static final String KEY_PUSH_NOTIFICATION_CHANNEL_ID = "pn_channel_id";
    public static final String KEY_PUSH_NOTIFICATION_CHANNEL_NAME = "pn_channel_name";

    /**
     * Shared group key so that all server push notifications are bundled together in the tray.
     */
    private static final String NOTIFICATION_GROUP_KEY_SERVER_PUSH = "com.garsavex.notification.group.SERVER_PUSH";

    /**
     * Overwritten on every onReceive and read by sendNotification.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        mContext = context;
        TwLog.v(getClass(), "Received GCM message");
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String messageType = gcm.getMessageType(intent);
            
            // These types carry no payload to act on, so the broadcast is acknowledged and
            // dropped.
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
            		|| GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	TwLog.w(getClass(), "Error while processing GCM notification of type: " + messageType);
            	setResultCode(Activity.RESULT_OK);
            	return;
            }
            
            // PUSH_NOTIFICATION_MESSAGE is passed as the fallback value, so a push without a
            // usable type is handled as a message.
            int pnType = StringUtils.parseInt(extras.getString(KEY_PUSH_NOTIFICATION_TYPE), PUSH_NOTIFICATION_MESSAGE);

            Language language = LanguageManager.getInstance().getAppLanguage();
            UserSharedPreferences prefs = UserSharedPreferences.get();
            switch (pnType) {
                case PUSH_NOTIFICATION_MESSAGE:
                    // -1 is the fallback that marks a push without a server id, and therefore
                    // without a detail page.
                    int notificationId = StringUtils.parseInt(intent.getExtras().getString(NOTIFICATION_ID), -1);
                    String notificationMessage = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_MESSAGE, "");

                    // The "" default keeps trim() from failing when the extra is absent; blank
                    // messages are logged and not shown.
                    if(notificationMessage.trim().isEmpty()) {
                    	TwLog.w(getClass(), "Ignoring invalid notification. ID=" + notificationId + ", message=" + notificationMessage);
                    	break;
                    }

                    boolean hasDetails = notificationId != -1;
                    if(!hasDetails) {
                    	// Truncating the current millisecond time to int gives an id that changes
                    	// from push to push, so id-less notifications do not replace each other.
                    	notificationId = (int) System.currentTimeMillis();
                    }
                    
                    String channelId = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_CHANNEL_ID, "");
                    String channelName = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_CHANNEL_NAME, "");
                    
                    TwNotificationChannel channel;
                    if(channelId.isEmpty() || channelName.isEmpty()) {
                    	channel = ChannelTemplate.GARSAVEX_NEWS.build(context); 
                    } else {
                    	channel = new TwNotificationChannel(channelId, channelName); 
                    }

                    String link = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_LINK);
                    // With no link, the tap intent gets no data and falls back to the details flag
                    // in sendNotification.
                    Uri linkUri = link != null ? Uri.parse(link) : null;

                    // When notifications are disabled, nothing is shown and no pending id is
                    // stored.
                    if (prefs.areNotificationsEnabled()) {
                        sendNotification(notificationMessage, channel, notificationId, hasDetails, linkUri);
                    }

                    break;
                case PUSH_NOTIFICATION_SYNC_TRIPS:
                    // In the background, only a flag is stored, so the sync can run once the app
                    // checks it later.
                    if (AppState.getInstance().isInForeground()) {
                        TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().getSignedInUserId(), false, mContext, language, true);
                        TwLog.i(getClass(), "Received Push Notification Type: " + pnType);
                    } else {
                        prefs.setPendingPushToSyncTrips(true);
                    }
                    break;
                case PUSH_NOTIFICATION_SYNC_GUIDES:
                    if (AppState.getInstance().isInForeground()) {
                        GuideManager.getInstance().syncDownAsync(UserAccountManager.getInstance().getSignedInUserId(), true, language);
                        TwLog.i(getClass(), "Received Push Notification Type: " + pnType);
                    } else {
                        prefs.setPendingPushToSyncGuides(true);
                    }
                    break;
            }
        } else
            TwLog.e(getClass(), "Received Intent with missing data: " + intent);
    }

    /**
     * Sends a new notification to the notification tray with the given message.
     * @param msg The notification message.
     * @param channel The notification channel the notification is shown in.
     * @param pushNotificationId the id of the notification
     * @param hasDetails tells whether the notification has a detail page associated
     * @param link The link opened by the notification, or null.
     */
    private void sendNotification(String msg, TwNotificationChannel channel, int pushNotificationId, boolean hasDetails, Uri link) {

        // CLEAR_TOP with SINGLE_TOP brings an existing Main to the front instead of stacking a new
        // one.
        Intent notificationIntent = new Intent(mContext, Main.class);
        notificationIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        // The id is stored under two extra keys, "PUSH_NOTIFICATION_ID" and "pn_id".
        notificationIntent.putExtra("PUSH_NOTIFICATION_ID", pushNotificationId);
        notificationIntent.putExtra(NOTIFICATION_ID, pushNotificationId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A link takes precedence: when one is set, the has-details flag is never added.
        if(link != null) {
            notificationIntent.setData(link);
        } else if(hasDetails) {
            notificationIntent.putExtra("PUSH_NOTIFICATION_HAS_DETAILS", true);
        }

        // A time-based request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
        // not overwrite the extras of notifications already in the tray.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext, channel.id)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(mContext.getResources().getString(R.string.app_name))
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setGroup(NOTIFICATION_GROUP_KEY_SERVER_PUSH)
                        .setColor(mContext.getResources().getColor(R.color.color_primary));

        // Notifications shown with the same id replace each other; server ids therefore update
        // earlier pushes, while generated ids add new ones.
        TwNotificationManager.show(builder, pushNotificationId, channel, mContext);

        //ADD TO PENDING LIST SO THAT THAT IS DISPLAYED LATER
        UserSharedPreferences.get().addPendingPushNotificationId(pushNotificationId);
    }
}

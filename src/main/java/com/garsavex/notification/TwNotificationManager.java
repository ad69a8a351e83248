/*
 * Manages push registration and CRM reminder notifications through static methods, with state kept
 * in user preferences, alarms and a cached list of enabled types. Registration tries each push
 * provider and caches the resulting ID. Showing a notification first creates its channel on
 * Android O and later, then records the notification as pending. Three reminder types each
 * schedule up to three timed alarms, using thresholds from the server config, and each has a
 * matching cancel method. Alarm, click and dismiss intents go to the handler that the type
 * creates. A click also marks a pending conversion that a 60-minute alarm clears later. Alarm
 * request codes come from String.hashCode(), so scheduling and cancelling must build identical
 * strings.
 */
package com.garsavex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.gcm.GcmPushNotificationProvider;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Controller class for notifications.
 */
public final class TwNotificationManager {

    /**
     * Intent category for the CRM alarms.
     */
    public static final String INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER = TwNotificationManager.class.getName();

    /**
     * Extra category that marks an alarm as a pending-conversion timeout rather than a reminder.
     * onAlarmTriggered checks for it to decide between clearing a conversion and showing a
     * notification.
     */
    public static final String INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION = "com.garsavex.crm.INTENT_CATEGORY_CLEAR_PENDING_CONVERSION";

    /**
     * Category set that every schedule, check and cancel call for reminder alarms passes, so all
     * three use the same categories for a given request code.
     */
    private static final String[] INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY = {
            INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER
    };

    /**
     * Category set for the pending-conversion timeout alarm. It holds the manager category and the
     * clear category, so the triggered intent carries both. setPendingConversionForType and
     * clearCrmReminderPendingConversion both pass this array.
     */
    private static final String[] INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY = {
            INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER,
            INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION
    };

    /**
     * Providers tried in list order by registerForPushNotifications. There is exactly one entry,
     * so the first success or failure decides the result.
     */
    private static final List<? extends PushNotificationProvider> PROVIDERS;

    static {
        PROVIDERS = Collections.singletonList(new GcmPushNotificationProvider());
    }

    /**
     * Bundle keys for the extras attached to reminder alarms. They are read back from the intent
     * that a handler receives.
     */
    public static final String KEY_CRM_NOTIFICATION_TRIP_ID = "CRM_NOTIFICATION_TRIP_ID";
    public static final String KEY_CRM_NOTIFICATION_GUIDE_ID = "CRM_NOTIFICATION_GUIDE_ID";
    public static final String KEY_CRM_NOTIFICATION_LANGUAGE = "CRM_NOTIFICATION_LANGUAGE";
    public static final String KEY_CRM_NOTIFICATION_GUIDE_NAME = "CRM_NOTIFICATION_GUIDE_NAME";
    /**
     * Holds the 1-based step index of a reminder alarm: 1 for the first configured step and 3 for
     * the last.
     */
    public static final String KEY_CRM_NOTIFICATION_ORDINAL = "CRM_NOTIFICATION_ORDINAL";

    /**
     * Timeframe in which a conversion can happen after the opening of the app by a notification.
     */
    private static final int PENDING_CONVERSION_CLEAR_TIMEOUT = 60;
    /**
     * With a timeout of 60 and MINUTES, the clear alarm in setPendingConversionForType fires
     * 3,600,000 ms after a notification click.
     */
    private static final TimeUnit PENDING_CONVERSION_CLEAR_TIME_UNIT = TimeUnit.MINUTES;

    /**
     * Enabled CRM types parsed from resources on first use, then reused for the life of the
     * process. The field is null until the first successful load and is only read or written
     * inside the synchronized areNotificationsEnabledForType.
     */
    private static volatile List<CrmNotificationType> sEnabledCrmNotificationTypes;

    /**
     * Registers for push notifications with the push notification provider of the device and returns
     * a push notification ID.
     *
     * @param appContext Context of the currently running app.
     * @return Push notification ID.
     */
    public static String registerForPushNotifications(final Context appContext) {
        // A bool resource switches the feature off at build level. In that case null is returned
        // at once, and the cached ID in preferences is left unchanged.
        if (!appContext.getResources().getBoolean(R.bool.enable_push_notification)) {
            TwLog.i(TwNotificationManager.class, "Push notifications were disabled at compile time.");
            return null;
        }

        // Starts as null and holds the first non-null ID any provider returns. A provider that
        // throws leaves it null, and the loop moves on to the next provider.
        String pushNotificationId = null;
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        PushNotificationProvider providerWithValidId = null;
        for (final PushNotificationProvider provider : PROVIDERS) {
            // Exceptions from a provider are only logged, so one failing provider never aborts
            // registration.
            try {
                pushNotificationId = provider.registerForPushNotifications(appContext);
            } catch (final Exception e) {
                TwLog.w(TwNotificationManager.class, "Failed to register for push notifications with: " +
                        provider.getClass().getSimpleName());
            }

            // The first provider that returns a non-null ID wins, and the providers after it are
            // not asked.
            if (pushNotificationId != null) {
                providerWithValidId = provider;
                break;
            }
        }

        // When no provider returns an ID, the method falls back to the ID stored by an earlier
        // successful run. It can still return null if registration has never succeeded.
        if (pushNotificationId == null) {
            TwLog.w(TwNotificationManager.class, "Failed to register for push notifications. No known providers " +
                    "supported on this device.");
            pushNotificationId = userSharedPreferences.getPushNotificationId();
        } else {
            // Stores the fresh ID so that later failed registrations and
            // getCachedPushNotificationId return it.
            userSharedPreferences.setPushNotificationId(pushNotificationId);
            TwLog.i(TwNotificationManager.class, "Successfully registered for push notifications with: " +
                    providerWithValidId.getClass().getSimpleName() + ". Push notification ID is: " + pushNotificationId);
        }

        return pushNotificationId;
    }

    /**
     * Reads only the stored ID and never contacts a provider. It returns null until
     * registerForPushNotifications has succeeded at least once.
     */
    public static String getCachedPushNotificationId() {
        return DataController.getInstance().getUserSharedPreferences().getPushNotificationId();
    }

    /**
     * Assigns the channel to the notification, displays it and marks it as pending.
     *
     * @param notificationBuilder Builder of the notification to display.
     * @param notificationId ID of the notification.
     * @param notificationChannel Notification channel where this notification should be displayed.
     * @param appContext Application context used to display the actual notification.
     */
    public static void show(final NotificationCompat.Builder notificationBuilder,
                            final int notificationId, TwNotificationChannel notificationChannel, final Context appContext) {
        // The channel must exist before notify is called on Android O and later. Below O,
        // createChannel returns at once.
        createChannel(notificationChannel, appContext);
        notificationBuilder.setChannelId(notificationChannel.id);

        // Below API 21, any group the caller set is removed, so notifications are never grouped on
        // those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setGroup(null);
        }

        final NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        // notificationId also keys the pending flag stored below. isPendingNotification and
        // clearPendingNotification must be given the same integer.
        manager.notify(notificationId, notificationBuilder.build());

        final UserSharedPreferences userSharedPreferences = UserSharedPreferences.get();
        // The pending flag is written only after notify returns. It stays set until
        // clearPendingNotification is called for this ID.
        userSharedPreferences.setPendingNotification(notificationId);
    }

    /**
     * Returns <code>true</code> if some notification is pending by this ID.
     */
    public static boolean isPendingNotification(final int pushNotificationId) {
        final UserSharedPreferences sharedPreferences = UserSharedPreferences.get();
        return sharedPreferences.isPendingNotification(pushNotificationId);
    }

    /**
     * Clears the pending state of the given notification.
     */
    public static void clearPendingNotification(final int pushNotificationId) {
        final UserSharedPreferences sharedPreferences = UserSharedPreferences.get();
        sharedPreferences.clearPendingNotification(pushNotificationId);
        // Pending state lives in two separate preference entries, the pending flag and the list of
        // pending push IDs, and both are cleared here for the ID.
        sharedPreferences.removePendingPushNotificationId(pushNotificationId);
    }

    /**
     * Creates {@link android.app.NotificationChannel} based on the channel data exposed by this manager.
     */
    private static void createChannel(final TwNotificationChannel channel, final Context context) {
        // Notification channels exist only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Android creates a channel only once per ID. A later call with the same ID does not
        // change sound, lights or importance, so changes to these settings reach only fresh
        // installs.
        final NotificationChannel nc = new NotificationChannel(channel.id, channel.name, NotificationManager.IMPORTANCE_DEFAULT);
        // The sound URI is an android.resource URI built from the package name and the raw
        // resource id of the notification sound.
        final Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.kling2);

        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();
        nc.setSound(soundUri, audioAttributes);
        nc.enableLights(true);
        nc.setLightColor(ContextCompat.getColor(context, R.color.color_primary));
        nc.setShowBadge(true);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(nc);
    }

    /**
     * Schedules up to three one-shot purchase reminders for a guide, spaced by server-supplied
     * hour values. The method returns without scheduling when the context or guide is null, the
     * type is disabled, or the server config is not OK or lacks the int map.
     */
    public static void schedulePreviewPurchaseReminders(final Context context, final Guide guide) {
        if (context == null || !areNotificationsEnabledForType(context, CrmNotificationType.PREVIEW_PURCHASE_REMINDER) || guide == null) {
            return;
        }

        final ServerConfig config = AppState.getInstance().getServerConfig();
        if (config == null || !config.isStatusOK() || config.getCrmNotificationInts() == null) {
            return;
        }

        final Map<String, Integer> settings = config.getCrmNotificationInts();
        final String action = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_CRM_NOTIFICATION_GUIDE_ID, guide.getLocationId());
        bundle.putInt(KEY_CRM_NOTIFICATION_TRIP_ID, guide.getTripId());
        bundle.putString(KEY_CRM_NOTIFICATION_LANGUAGE, guide.getLanguage().name());
        bundle.putString(KEY_CRM_NOTIFICATION_GUIDE_NAME, guide.getName());

        // Server int keys for steps 1 to 3, each giving hours from now. A missing key skips only
        // that step.
        final String[] keys = {
                "mobile_crm_preview_notification_hours_step_1",
                "mobile_crm_preview_notification_hours_step_2",
                "mobile_crm_preview_notification_hours_step_3"
        };
        final TimeUnit sourceUnit = TimeUnit.HOURS;

        // Used for all alarms to acquire the hash.
        final String alarmHash = "" + guide.getLocationId() + guide.getTripId() + action;

        // Every request code is the hash of location id, trip id, action and ordinal. For example,
        // location 12 and trip 7 make step 2 use "127PREVIEW_PURCHASE_REMINDER2".hashCode(), and
        // cancelPreviewPurchaseReminders rebuilds that same string.
        for (int i = 0; i < keys.length; ++i) {
            final Integer timeoutHours = settings.get(keys[i]);
            if (timeoutHours == null) {
                TwLog.i(TwNotificationManager.class, "No timeout defined for key: " + keys[i] + "\nSkipping notification scheduling...");
                continue;
            }

            // Each step gets its own copy of the shared bundle, so setting the ordinal does not
            // overwrite the value for another step.
            final Bundle extra = new Bundle(bundle);
            extra.putInt(KEY_CRM_NOTIFICATION_ORDINAL, i + 1);
            final int requestCode = (alarmHash + (i + 1)).hashCode();
            // 24 hours becomes 86,400,000 ms. The 0L goes in the slot that
            // scheduleNoGuideReminders uses for the repeat interval, so these alarms fire once.
            final long timeoutMilliseconds = TimeUnit.MILLISECONDS.convert(timeoutHours, sourceUnit);
            AlarmScheduler.scheduleAlarm(context, requestCode, INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action,
                    timeoutMilliseconds, true, 0L, extra);
        }
    }

    /**
     * Cancels a guide's purchase reminders in three steps: it clears the pending conversion if
     * asked, removes any visible notification, and runs the handler's dismissal logic for the last
     * step. It then cancels all three step alarms.
     */
    public static void cancelPreviewPurchaseReminders(final Context context, final Guide guide, final boolean clearPendingConversion) {
        if (context == null || guide == null) {
            return;
        }

        if (clearPendingConversion) {
            clearCrmReminderPendingConversion(context, CrmNotificationType.PREVIEW_PURCHASE_REMINDER);
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The visible notification is cancelled by the hash of the guide-and-action string with no
        // ordinal. Step alarms add the ordinal, so the notification ID differs from every alarm
        // request code.
        final String action = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
        // The same alarm hash to identify the original notification.
        final String alarmHash = "" + guide.getLocationId() + guide.getTripId() + action;

        // Cancel the notification, if any present.
        notificationManager.cancel(alarmHash.hashCode());

        final Intent data = new Intent();
        final DataController dataController = DataController.getInstance();
        final UserSharedPreferences sharedPreferences = dataController.getUserSharedPreferences();
        // The stored reminder count for the guide is taken as the latest ordinal shown. pn_id is
        // rebuilt with the same formula as that step's request code, so the handler receives the
        // ID it would get from a real dismissal.
        final int maxOrdinal = sharedPreferences.getCrmPreviewUpgradeReminderNotificationCount(guide);
        data.putExtra("PENDING_PREVIEW_PURCHASE_REMINDER",
                new PreviewPurchaseReminderHandler.PendingPreviewPurchaseReminder(guide.getGuideId(), guide.getTripId(),
                        guide.getLanguage(), guide.getName(), maxOrdinal));
        data.putExtra("pn_id", (alarmHash + maxOrdinal).hashCode());
        // A synthetic intent makes the handler run its dismissal path, so its own bookkeeping is
        // kept when reminders are cancelled by code rather than by the user.
        CrmNotificationType.PREVIEW_PURCHASE_REMINDER.newHandler().onNotificationDismissed(context, data, notificationManager);

        // Also cancel all the remaining alarms.
        final int alarmCount = 3;
        // Ordinals 1 to 3 match the three keys used when scheduling. Every step is cancelled,
        // including any that was skipped for a missing key.
        for (int i = 1; i <= alarmCount; i++) {
            AlarmScheduler.cancelAlarm(context, (alarmHash + i).hashCode(), INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
        }
    }

    /**
     * Schedules up to three no-guide reminders, and only the last one repeats. The method returns
     * early when the type is disabled, the user opted out, any step is already scheduled, the user
     * has a usable guide or a linked package, or the server config is unusable.
     */
    public static void scheduleNoGuideReminders(final Context context) {
        if (context == null ||
                !areNotificationsEnabledForType(context, CrmNotificationType.NO_GUIDE_REMINDER)) {
            return;
        }

        final DataController dataController = DataController.getInstance();
        final UserSharedPreferences sharedPreferences = dataController.getUserSharedPreferences();
        // A stored opt-out date means the user declined these reminders. Any non-null date blocks
        // scheduling permanently.
        if (sharedPreferences.getCrmReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER) != null) {
            return;
        }

        final String[] keys = {
                "mobile_crm_no_guide_notification_timeout_step_1",
                "mobile_crm_no_guide_notification_timeout_step_2",
                "mobile_crm_no_guide_notification_timeout_step_3"
        };

        final String action = CrmNotificationType.NO_GUIDE_REMINDER.name();
        // Request codes here have no per-user part, for example "NO_GUIDE_REMINDER1". If any
        // single step exists, the whole method returns, so calling it again never resets the
        // running timers.
        for (int i = 0; i < keys.length; ++i) {
            final int requestCode = (action + (i + 1)).hashCode();
            if (AlarmScheduler.isAlarmScheduled(context, requestCode, INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action)) {
                TwLog.i(TwNotificationManager.class, "No-guide reminders already scheduled.");
                return;
            }
        }

        // User must not have any guides nor any packages.
        final GuideManager guideManager = GuideManager.getInstance();
        boolean hasGuide = false;
        final List<GuideDataModel> myGuides = guideManager.getCurrentGuideList().getImmutableMyGuidesList();
        final UserAccountManager userAccountManager = UserAccountManager.getInstance();
        final long userId = userAccountManager.getSignedInUserId();
        // A guide counts if it is downloaded or accessible to the signed-in user. One such guide
        // is enough to skip scheduling.
        for (GuideDataModel guide : myGuides) {
            if (guide.isDownloaded() || guide.isAccessible(userId)) {
                hasGuide = true;
                break;
            }
        }

        if (hasGuide) {
            TwLog.i(TwNotificationManager.class, "The user has guides, skipping scheduling no-guide reminders...");
            return;
        }

        boolean hasPackage = false;
        final List<PackageDataModel> packages = guideManager.getCurrentPackageList().getPackages();
        for (PackageDataModel packageModel : packages) {
            // Only packages linked to the signed-in user's id count. Packages belonging to other
            // ids are ignored.
            if (packageModel.getLinkedUserId() == userId) {
                hasPackage = true;
                break;
            }
        }

        if (hasPackage) {
            TwLog.i(TwNotificationManager.class, "The user has packages, skipping scheduling no-guide reminders...");
            return;
        }

        final ServerConfig config = AppState.getInstance().getServerConfig();
        if (config == null || !config.isStatusOK() || config.getCrmNotificationInts() == null) {
            return;
        }

        final Map<String, Integer> settings = config.getCrmNotificationInts();
        final TimeUnit sourceUnit = TimeUnit.HOURS;
        // A missing repeat interval is only logged. Scheduling still proceeds, and the last step
        // then fires once.
        final Integer finalTimeout = settings.get("mobile_crm_no_guide_notification_final_repeat_interval");
        if (finalTimeout == null) {
            TwLog.i(TwNotificationManager.class, "No repeat interval defined for the last notification!");
        }

        // Now, start the alarms.
        for (int i = 0; i < keys.length; ++i) {
            final Integer timeoutHours = settings.get(keys[i]);
            if (timeoutHours == null) {
                TwLog.i(TwNotificationManager.class, "No timeout defined for key: " + keys[i] + "\nSkipping notification scheduling...");
                continue;
            }

            // Hours of repeat: 0 for steps 1 and 2, and the final interval for step 3. A final
            // value of 168 becomes 604,800,000 ms.
            long repeatTimeout = 0L;
            // Only the last alarm repeats; all others trigger once.
            if (i == keys.length - 1 && finalTimeout != null) {
                repeatTimeout = finalTimeout;
            }

            final Bundle extras = new Bundle();
            extras.putInt(KEY_CRM_NOTIFICATION_ORDINAL, i + 1);
            final int requestCode = (action + (i + 1)).hashCode();
            final long timeoutMilliseconds = TimeUnit.MILLISECONDS.convert(timeoutHours, sourceUnit);
            final long repeatTimeoutMilliseconds = TimeUnit.MILLISECONDS.convert(repeatTimeout, sourceUnit);
            AlarmScheduler.scheduleAlarm(context, requestCode, INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action, timeoutMilliseconds,
                    true, repeatTimeoutMilliseconds, extras);
        }
    }

    /**
     * Cancels no-guide reminders. The visible notification uses the bare action hash, while the
     * alarms use the action plus ordinals 1 to 3, matching scheduleNoGuideReminders.
     */
    public static void cancelNoGuideReminders(final Context context, final boolean clearPendingConversion) {
        if (context == null) {
            return;
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (clearPendingConversion) {
            clearCrmReminderPendingConversion(context, CrmNotificationType.NO_GUIDE_REMINDER);
        }

        final String action = CrmNotificationType.NO_GUIDE_REMINDER.name();
        // Also remove the existing notification if present.
        notificationManager.cancel(action.hashCode());

        final int alarmCount = 3;
        for (int i = 1; i <= alarmCount; ++i) {
            AlarmScheduler.cancelAlarm(context, (action + i).hashCode(), INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
        }
    }

    /**
     * Schedules up to three discount notifications for the product that the server config names.
     * It stores the discount start and end times, and does nothing when the type is disabled,
     * opted out, withdrawn, finished, already scheduled or already purchased.
     */
    public static void scheduleEventBasedDiscount(final Context context) {
        if (context == null ||
                !areNotificationsEnabledForType(context, CrmNotificationType.EVENT_BASED_DISCOUNT)) {
            return;
        }

        final DataController dataController = DataController.getInstance();
        final UserSharedPreferences sharedPreferences = dataController.getUserSharedPreferences();
        if (sharedPreferences.getCrmReminderOptOutDate(CrmNotificationType.EVENT_BASED_DISCOUNT) != null) {
            return;
        }

        final String[] keys = {
                "mobile_crm_upsell_notification_hours_step_1",
                "mobile_crm_upsell_notification_hours_step_2",
                "mobile_crm_upsell_notification_hours_step_3"
        };

        final ServerConfig config = AppState.getInstance().getServerConfig();
        // The int settings are checked only later, after the purchase checks, so an OK config
        // without ints still passes the product and finished checks.
        if (config == null || !config.isStatusOK()) {
            return;
        }

        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        final Map<String, String> stringSettings = config.getCrmNotificationStrings();
        final String productId = stringSettings.get("mobile_crm_upsell_product_id");
        final String couponCode = stringSettings.get("mobile_crm_upsell_product_coupon_code");
        // A missing product ID or coupon code is treated as the server withdrawing the offer. This
        // cancels any running alarms and notification and clears the pending conversion.
        if (productId == null || couponCode == null) {
            TwLog.i(TwNotificationManager.class, "Event based discount cancelled by the server.");
            cancelEventBasedDiscount(context, true);
            return;
        }

        final EventBasedDiscountHandler handler = new EventBasedDiscountHandler();
        // If the handler reports eligibility for the end override with value 70 and that override
        // has not been recorded, it is recorded and the finished flag is reset. This lets a
        // finished discount run once more.
        if (handler.isEligibleForDiscountEndOverride(productId, 70) &&
                !userSharedPreferences.isEventBasedDiscountEndOverrideApplied(productId, 70)) {
            userSharedPreferences.setEventBasedDiscountEndOverrideApplied(productId, 70, true);
            userSharedPreferences.setEventBasedDiscountFinished(productId, false);
        }

        // The finished flag, set by cancelEventBasedDiscount, stops rescheduling for this product
        // until the end override resets it.
        if (userSharedPreferences.isEventBasedDiscountFinished(productId)) {
            TwLog.i(TwNotificationManager.class, "Event based discount for this product already completed!");
            return;
        }

        final String action = CrmNotificationType.EVENT_BASED_DISCOUNT.name();

        // Every product uses the same alarm hash; skip if any of the alarms is already scheduled.
        for (int i = 0; i < keys.length; ++i) {
            // Only the action and ordinal form the code, such as "EVENT_BASED_DISCOUNT1", so any
            // product's scheduled step blocks a new schedule.
            final int requestCode = (action + (i + 1)).hashCode();
            if (AlarmScheduler.isAlarmScheduled(context, requestCode, INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action)) {
                TwLog.i(TwNotificationManager.class, "Event based discount already scheduled.");
                return;
            }
        }

        final UserAccountManager userAccountManager = UserAccountManager.getInstance();
        final long userId = userAccountManager.getSignedInUserId();

        // User must not have a guide or a promo package already!
        final GuideManager guideManager = GuideManager.getInstance();
        // Either an accessible guide or a purchased package with the product ID ends scheduling,
        // since the offer is no longer relevant.
        if (guideManager.getCurrentGuideList().isAccessible(productId, userId)) {
            TwLog.i(TwNotificationManager.class, "Item with product ID " + productId + " already purchased, skipping event based discounts for it.");
            return;
        }

        if (guideManager.getCurrentPackageList().isPurchased(productId, userId)) {
            TwLog.i(TwNotificationManager.class, "Item with product ID " + productId + " already purchased, skipping event based discounts for it.");
            return;
        }

        final Map<String, Integer> settings = config.getCrmNotificationInts();
        if (settings == null) {
            return;
        }

        final TimeUnit sourceUnit = TimeUnit.HOURS;

        // Now, start the alarms.
        for (int i = 0; i < keys.length; ++i) {
            final Integer timeoutHours = settings.get(keys[i]);
            if (timeoutHours == null) {
                TwLog.i(TwNotificationManager.class, "No timeout defined for key: " + keys[i] + "\nSkipping notification scheduling...");
                continue;
            }

            final int requestCode = (action + (i + 1)).hashCode();
            final long timeoutMilliseconds = TimeUnit.MILLISECONDS.convert(timeoutHours, sourceUnit);
            if (i == keys.length - 1) {
                // The end time is the step 3 firing time. For step timeouts of 24 and 72 hours,
                // the start is now plus 24 hours and the end is now plus 72 hours. A missing key
                // leaves the matching time unset for this run.
                userSharedPreferences.setEventBasedDiscountEndTime(productId, System.currentTimeMillis() + timeoutMilliseconds);
            }

            if (i == 0) {
                userSharedPreferences.setEventBasedDiscountStartTime(productId, System.currentTimeMillis() + timeoutMilliseconds);
            }

            final Bundle extras = new Bundle();
            extras.putInt(KEY_CRM_NOTIFICATION_ORDINAL, i + 1);
            AlarmScheduler.scheduleAlarm(context, requestCode, INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action, timeoutMilliseconds, true, 0L, extras);
        }
    }

    /**
     * Ends the discount. With an OK config, it clears the coupon, zeroes the stored times and
     * marks the product finished. It then removes the notification and all three alarms, and posts
     * an end event.
     */
    public static void cancelEventBasedDiscount(final Context context, final boolean clearPendingConversion) {
        if (context == null) {
            return;
        }

        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        if (clearPendingConversion) {
            clearCrmReminderPendingConversion(context, CrmNotificationType.EVENT_BASED_DISCOUNT);
        }

        final ServerConfig config = AppState.getInstance().getServerConfig();
        String productId = null;
        if (config != null && config.isStatusOK()) {
            final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
            final Map<String, String> stringSettings = config.getCrmNotificationStrings();
            productId = stringSettings.get("mobile_crm_upsell_product_id");
            // These preference writes use the product ID from the current config, which may be
            // null if the server dropped the key. The finished flag makes
            // scheduleEventBasedDiscount return early afterwards.
            userSharedPreferences.setPreAppliedCouponCode(productId, null);
            userSharedPreferences.setEventBasedDiscountEndTime(productId, 0L);
            userSharedPreferences.setEventBasedDiscountStartTime(productId, 0L);
            userSharedPreferences.setEventBasedDiscountFinished(productId, true);
        }

        // The notification ID is the bare action hash, while the alarm codes append ordinals 1 to
        // 3, mirroring scheduleEventBasedDiscount.
        final String action = CrmNotificationType.EVENT_BASED_DISCOUNT.name();
        // Also remove the existing notification if present.
        notificationManagerCompat.cancel(action.hashCode());

        // Also cancel all the remaining alarms.
        final int alarmCount = 3;
        // Cancels ordinals 1 to 3 with the same request-code formula that
        // scheduleEventBasedDiscount uses.
        for (int i = 1; i <= alarmCount; i++) {
            AlarmScheduler.cancelAlarm(context, (action + i).hashCode(), INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
        }

        // Listeners are notified even when the product ID is unknown.
        EventBus.getDefault().post(new EventBasedDiscountEndedEvent(productId));
    }

    /**
     * Entry point for fired alarms. The intent action names the CRM type, and its categories
     * choose between clearing a pending conversion and building a notification.
     */
    public static void onAlarmTriggered(final Context context, final Intent data) {
        if (context == null) {
            return;
        }

        final UserSharedPreferences sharedPreferences = UserSharedPreferences.get();
        // The global notification preference blocks all alarm handling, including the
        // pending-conversion timeout. When it is off, a pending conversion stays set until
        // something else clears it.
        if (!sharedPreferences.areNotificationsEnabled() || data == null) {
            return;
        }

        final CrmNotificationType type = CrmNotificationType.nullableValueOf(data.getAction());
        if (type == null) {
            return;
        }

        // Only timeout alarms, built with the clear-pending array, carry this category. Reminder
        // alarms carry only the manager category and reach the else branch.
        if (data.getCategories().contains(INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION)) {
            clearCrmReminderPendingConversion(context, type);
        } else {
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // A new handler is created for each alarm. It builds and posts the notification using
            // the extras that were attached when the alarm was scheduled.
            type.newHandler().onCreateNotification(context, data, notificationManagerCompat);
        }
    }

    /**
     * Handles a tapped CRM notification. The intent action must be a valid type name, otherwise
     * nothing happens.
     */
    public static void onNotificationClicked(final AbstractFragmentActivity activity, final Intent data) {
        final String action = data.getAction();
        if (TextUtils.isEmpty(action)) {
            TwLog.e(TwNotificationManager.class, "Empty action passes with notification intent, where " +
                    "CrmNotificationType was expected!");
            return;
        }

        final CrmNotificationType type = CrmNotificationType.nullableValueOf(action);
        if (type == null) {
            return;
        }

        // The pending conversion is recorded and its 60-minute timeout armed before the handler
        // runs, so the window starts at the click.
        setPendingConversionForType(activity, type);

        final Bundle extras = data.getExtras();
        // Handlers always receive a non-null bundle, and an intent without extras passes
        // Bundle.EMPTY.
        type.newHandler().onNotificationClicked(activity, extras == null ? Bundle.EMPTY : extras);
    }

    /**
     * Marks a pending conversion for the given type and (re)schedules the alarm that clears it after the timeout.
     */
    private static synchronized void setPendingConversionForType(final Context context, final CrmNotificationType type) {
        // The flag goes into preferences first. The timeout alarm below only removes it later
        // through onAlarmTriggered and clearCrmReminderPendingConversion.
        final DataController dataController = DataController.getInstance();
        final UserSharedPreferences userSharedPreferences = dataController.getUserSharedPreferences();
        userSharedPreferences.setPendingCrmReminderConversion(type);

        final String action = type.name();
        // The request code is the bare type-name hash, the same integer as the no-guide and
        // discount notification IDs. The clear-pending category array is what sets this alarm
        // apart from the reminder alarms.
        final int requestCode = action.hashCode();
        // Any earlier timeout is cancelled first, so after repeated clicks the flag clears 60
        // minutes after the latest click.
        if (AlarmScheduler.isAlarmScheduled(context, requestCode, INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action)) {
            AlarmScheduler.cancelAlarm(context, requestCode, INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action);
        }

        // This alarm fires once, after 3,600,000 ms, and carries no extras.
        AlarmScheduler.scheduleAlarm(context, requestCode, INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action,
                TimeUnit.MILLISECONDS.convert(PENDING_CONVERSION_CLEAR_TIMEOUT, PENDING_CONVERSION_CLEAR_TIME_UNIT), false,
                0L, null);
    }

    /**
     * Clears the pending conversion flag for the given types.
     */
    public static synchronized void clearCrmReminderPendingConversion(final Context context, final CrmNotificationType... types) {
        // An empty type list or a null context does nothing.
        if (context == null || types.length == 0) {
            return;
        }

        final DataController dataController = DataController.getInstance();
        final UserSharedPreferences userSharedPreferences = dataController.getUserSharedPreferences();
        for (CrmNotificationType type : types) {
            final String action = type.name();
            userSharedPreferences.clearPendingCrmReminderConversion(type);
            // Cancels the timeout alarm as well, so clearing early leaves no alarm that would fire
            // later for a conversion that is already gone.
            AlarmScheduler.cancelAlarm(context, action.hashCode(),
                    INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action);
        }
    }

    /**
     * Tells whether a CRM type appears in the enabled-types resource array. The array is parsed
     * once. Unknown names are logged and skipped, and the resulting list is kept for later calls.
     */
    private static synchronized boolean areNotificationsEnabledForType(final Context appContext, final CrmNotificationType type) {
        if (sEnabledCrmNotificationTypes == null) {
            final String[] enabledTypes = appContext.getResources().getStringArray(R.array.enabled_crm_notification_types);
            // On this path the cache stays null, so the resource is read again on the next call.
            if (enabledTypes == null) {
                TwLog.e(TwNotificationManager.class, "Enabled CRM notification types not defined in the config!");
                return false;
            }

            // The list is assigned before it is filled. This is acceptable only because every read
            // happens inside this synchronized method.
            sEnabledCrmNotificationTypes = new ArrayList<>();
            for (String enabledType : enabledTypes) {
                final CrmNotificationType nullableType = CrmNotificationType.nullableValueOf(enabledType);
                if (nullableType == null) {
                    TwLog.e(TwNotificationManager.class, "Invalid enabled CRM notification type defined in the config: " + enabledType);
                } else {
                    sEnabledCrmNotificationTypes.add(nullableType);
                }
            }
        }

        // A type that is valid but missing from the resource array yields false, so its scheduling
        // methods return without setting alarms.
        return sEnabledCrmNotificationTypes.contains(type);
    }

    /**
     * Forwards a dismissed CRM notification to its type's handler. It uses the same null,
     * preference and action checks as onAlarmTriggered.
     */
    public static void onNotificationDismissed(final Context context, final Intent data) {
        if (context == null) {
            return;
        }

        final UserSharedPreferences userSharedPreferences = UserSharedPreferences.get();
        if (!userSharedPreferences.areNotificationsEnabled() || data == null) {
            return;
        }

        final CrmNotificationType type = CrmNotificationType.nullableValueOf(data.getAction());
        if (type == null) {
            return;
        }

        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The handler receives the original intent, so it can read the extras that were put there
        // when the notification was built.
        type.newHandler().onNotificationDismissed(context, data, notificationManagerCompat);
    }
}

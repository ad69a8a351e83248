/*
 * Keeps the app's persisted settings, counters, one-shot flags and timestamps in a single private
 * SharedPreferences file, behind a process-wide singleton with typed getters and setters. A caller
 * gets the instance from get() and must call initialize() once before any accessor, because every
 * accessor reads the preferences field that initialize() sets. Most keys are a constant prefix
 * plus a suffix such as an id, an enum name, a language or a fixed string, so one prefix holds one
 * value per suffix. Writes go through the private setBoolean, setInteger and setLong helpers or
 * the public setString, each of which applies one value as its own edit. The open-after-download
 * and download-finished flags are held only in memory and are not written to the file.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.notification.CrmNotificationType;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A getter that finds no stored value returns the default passed to the SharedPreferences call,
 * which varies by key: false, true, 0, null or the empty string. Callers therefore cannot tell
 * "never set" apart from "set to the default".
 */
public class UserSharedPreferences {
    /**
     * Holds every pending push notification id as one comma-separated string, such as "3,17,42",
     * rather than one key per id.
     */
    private static final String KEY_PENDING_PUSH_NOTIFICATIONS = "KEY_PENDING_PUSH_NOTIFICATIONS";

    /**
     * Public because it is also the prefix of the per-guide boolean keys written by
     * setPendingNotification; for guide 12 the key is PENDING_NOTIFICATION_12.
     */
    public static final String PENDING_NOTIFICATION_ID_PREFIX = "PENDING_NOTIFICATION_";

    private static final String AB_TESTING_OVERRIDE_PREFIX = "AB_TESTING_OVERRIDE_";
    private static final String APP_INTRODUCTION_SHOWN = "APP_INTRODUCTION_SHOWN";
    private static final String ARE_STARTUP_NOTIFICATIONS_ENABLED = "ARE_STARTUP_NOTIFICATIONS_ENABLED";
    private static final String FELL_BACK_TO_INTERNAL_STORAGE = "FELL_BACK_TO_INTERNAL_STORAGE";
    private static final String GUIDE_DEEPLINK_COUPON_CODE_PREFIX = "GUIDE_DEEPLINK_COUPON_CODE_";
    private static final String GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT = "GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT";
    private static final String IMAGES_STORAGE_PATH = "IMAGES_STORAGE_PATH";
    private static final String IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED = "IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED";
    private static final String KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX = "KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_";
    private static final String KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX = "EVENT_BASED_DISCOUNT_END_TIME_";
    private static final String KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX = "KEY_EVENT_BASED_DISCOUNT_FINISHED_";
    private static final String KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX = "EVENT_BASED_DISCOUNT_START_TIME_";
    private static final String KEY_INSTALL_ID = "INSTALL_ID";
    private static final String KEY_PRE_APPLIED_COUPON_CODE_PREFIX = "PRE_APPLIED_COUPON_CODE_";
    private static final String LAST_OPTIMIZED_DAY_PREFIX = "LAST_OPTIMIZED_DAY_";
    private static final String LAST_SHOWN_MINIAPP_CONTAINER_UPSELL = "LAST_SHOWN_MINIAPP_CONTAINER_UPSELL";
    private static final String LAST_START_MAP_VERSION = "LAST_START_MAP_VERSION";
    private static final String MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED = "MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED";
    private static final String MAP_STORAGE_PATH = "MAP_STORAGE_PATH";
    private static final String MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN = "MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN";
    private static final String MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX = "MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_";
    private static final String MIGRATION_PERFORMED_PREFIX = "MIGRATION_PERFORMED_";
    private static final String NETWORK_STATUS = "NETWORK_STATUS";
    private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE = "PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE";
    private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE = "PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE";
    private static final String PREFERRED_TRANSPORT_TYPE = "PREFERRED_TRANSPORT_TYPE";
    private static final String SHOULD_SHOW_AD_REQUEST_TOAST = "SHOULD_SHOW_AD_REQUEST_TOAST";
    private static final String SHOULD_SHOW_TEST_ADS = "SHOULD_SHOW_TEST_ADS";
    private static final String SHOW_MAP_DEBUG_OVERLAY = "SHOW_MAP_DEBUG_OVERLAY";
    private static final String SHOW_NETWORK_SETTINGS_OVERLAY = "SHOW_NETWORK_SETTINGS_OVERLAY";
    private static final String SHOW_PUSH_WARNING = "SHOW_PUSH_WARNING";
    private static final String TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME = "TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME";
    /**
     * Unlike most prefixes, this constant's value has no trailing underscore, so user 5 maps to
     * the key TRIPS_LAST_SYNCED_SECONDS_PREFIX5.
     */
    private static final String TRIPS_LAST_SYNCED_SECONDS_PREFIX = "TRIPS_LAST_SYNCED_SECONDS_PREFIX";
    private static final String TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX = "TRIP_SYNC_ERROR_USER_MESSAGE_";
    private static final String UA_HASH = "UA_HASH";
    private static final String USER_PREFERRED_STORAGE_PATH = "USER_PREFERRED_STORAGE_PATH";
    private static final String USE_METRIC_SYSTEM = "USE_METRIC_SYSTEM";
    private static final String WAS_WARNING_SHOWN_PREFIX = "WAS_WARNING_SHOWN_";

    /**
     * Holder-class singleton: the JVM creates INSTANCE once, when get() first touches LazyHolder,
     * so no explicit locking is needed.
     */
    private static class LazyHolder {
        private static final UserSharedPreferences INSTANCE = new UserSharedPreferences();
    }

    /**
     * Null until initialize() runs; any accessor called before that throws NullPointerException.
     */
    private SharedPreferences preferences;
    /**
     * Only the application context is kept, so the singleton never holds on to an Activity. It is
     * also used to read the default map provider string resource.
     */
    private Context applicationContext;

    /**
     * Must be called once, from any Context, before any accessor. A second call re-opens the same
     * named file and replaces both fields.
     */
    public void initialize(final Context context) {
        this.applicationContext = context.getApplicationContext();
        // The file name is a fixed string, so any other code that opens the same name in
        // MODE_PRIVATE shares these keys.
        this.preferences = applicationContext.getApplicationContext()
                .getSharedPreferences("com.garsavex.activities.LoginActivity",
                        Context.MODE_PRIVATE);
    }

    public static UserSharedPreferences get() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Prefix for the POI view counter. The accessors below append the fixed string "6.3.2", so
     * counts stored under any other suffix are never read here.
     */
    public static final String POI_VIEW_COUNT = "POI_VIEW_COUNT_";

    public int getPoiViewCount() {
        return preferences.getInt(POI_VIEW_COUNT + "6.3.2", 0);
    }

    /**
     * Read-modify-write through apply(). apply() updates the in-memory map at once, so a second
     * increment right after the first sees the new value: two calls from 0 store 2.
     */
    public void incrementPoiViewCount() {
        setInteger(POI_VIEW_COUNT + "6.3.2", getPoiViewCount() + 1);
    }

    /* app prompt */

    public static final String APP_PROMPT_ALREADY_RATED = "APP_PROMPT_ALREADY_RATED";
    /**
     * The getters and setters below use only the _NEW keys. APP_PROMPT_ALREADY_RATED and
     * APP_PROMPT_DONT_SHOW_AGAIN name separate keys that these accessors never read.
     */
    public static final String APP_PROMPT_ALREADY_RATED_NEW = "APP_PROMPT_ALREADY_RATED_NEW";
    public static final String APP_PROMPT_DONT_SHOW_AGAIN = "APP_PROMPT_DONT_SHOW_AGAIN";
    public static final String APP_PROMPT_DONT_SHOW_AGAIN_NEW = "APP_PROMPT_DONT_SHOW_AGAIN_NEW";
    public static final String APP_PROMPT_LAST_DISPLAYED = "APP_PROMPT_LAST_DISPLAYED";

    public boolean getAppPromptAlreadyRated() {
        return preferences.getBoolean(APP_PROMPT_ALREADY_RATED_NEW, false);
    }

    /**
     * A one-way flag: the only setter stores true, and no method here clears it.
     */
    public void setAppPromptAlreadyRated() {
        setBoolean(APP_PROMPT_ALREADY_RATED_NEW, true);
    }

    public boolean appPromptOptedOut() {
        return preferences.getBoolean(APP_PROMPT_DONT_SHOW_AGAIN_NEW, false);
    }

    public void setAppPromptOptedOut() {
        setBoolean(APP_PROMPT_DONT_SHOW_AGAIN_NEW, true);
    }

    /**
     * Returns 0 when the prompt has never been recorded. The unit is whatever the caller passed to
     * setAppPromptLastDisplayed.
     */
    public long getAppPromptLastDisplayed() {
        return preferences.getLong(APP_PROMPT_LAST_DISPLAYED, 0);
    }

    public void setAppPromptLastDisplayed(long timeStamp) {
        setLong(APP_PROMPT_LAST_DISPLAYED, timeStamp);
    }

    public static final String IS_SKOBBLER_META_DOWNLOADED = "IS_SKOBBLER_META_DOWNLOADED";
    private static final String IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX = "IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_";
    public static final String NOTIFICATION_DEVICE_KEY = "GCM_REGISTRATION_ID";
    private static final String LAST_OPENED_GUIDE = "LAST_OPENED_GUIDE";
    public static final String GUIDE_VERSION = "GUIDE_VERSION";
    public static final String GUIDE_TIMEZONE_ID_PREFIX = "GUIDE_TIMEZONE_ID_";

    private static final String KEY_SINGLE_GUIDE_APP_GUIDE_OPENED = "KEY_SINGLE_GUIDE_APP_GUIDE_OPENED";
    private static final String KEY_LAST_OPENED_PLACE_LIST_ID_PREFIX = "KEY_LAST_OPENED_PLACE_LIST_ID_";
    private static final String KEY_PENDING_PUSH_TO_SYNC_GUIDES = "KEY_PENDING_PUSH_TO_SYNC_GUIDES";
    private static final String KEY_PENDING_PUSH_TO_SYNC_TRIPS = "KEY_PENDING_PUSH_TO_SYNC_TRIPS";
    public static final String ARE_NOTIFICATIONS_ENABLED = "ARE_NOTIFICATIONS_ENABLED";
    public static final String ARE_TOUR_RECOMMENDATIONS_ENABLED = "ARE_TOUR_RECOMMENDATIONS_ENABLED";
    public static final String DEVELOPER_OPTIONS_ENABLED = "DEVELOPER_OPTIONS_ENABLED";

    public static final String MAP_PROVIDER_NAME = "MAP_PROVIDER_NAME";
    public static final String CURRENT_MAPS_UPGRADE_PATH = "CURRENT_MAPS_UPGRADE_PATH";

    @Deprecated
    private static final String CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE = "CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE";
    private static final String CRM_REMINDER_OPT_OUT_DATE_PREFIX = "CRM_REMINDER_OPT_OUT_DATE_";
    private static final String CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT = "CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT";
    private static final String CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX = "CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_";
    private static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX = "CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_";
    private static final String CRM_PENDING_CONVERSION_PREFIX = "CRM_PENDING_CONVERSION_";

    private static final String DELETED_OLD_MAP_FILES_PREFIX = "REMOVED_OLD_MAP_FILES_";

    private static final String KEY_API_NETWORK_DEBUGGING_ENABLED = "KEY_API_NETWORK_DEBUGGING_ENABLED";
    private static final String DATABASE_STORAGE_DIRECTORY_PATH = "DATABASE_STORAGE_DIRECTORY_PATH";
    private static final String FILE_STORAGE_DIRECTORY_PATH = "FILE_STORAGE_DIRECTORY_PATH";

    /**
     * Process-lifetime state only, shared by every caller through the singleton. It starts false
     * in each new process and is never persisted.
     */
    private boolean mOpenGuideAfterDownload;
    private boolean mGuideDownloadFinished;

    /**
     * Reads the same APP_START_COUNT key as getAppStartCount, but with a default of 1 instead of
     * 0, so it returns true both before any count is stored and after the first increment.
     * Example: no key → true; incrementAppSessionCount stores 0+1=1 → still true; the next
     * increment stores 2 → false.
     */
    public boolean isFirstStartup() {
        return preferences.getInt(APP_START_COUNT, 1) == 1;
    }

    public void setOpenGuideAfterDownload(final boolean set) {
        mOpenGuideAfterDownload = set;
    }

    public boolean getOpenGuideAfterDownload() {
        return mOpenGuideAfterDownload;
    }

    public void setGuideDownloadFinished(boolean set) {
        mGuideDownloadFinished = set;
    }

    public boolean isGuideDownloadFinished() {
        return mGuideDownloadFinished;
    }

    public void setGuideVersion(final int guideVersion) {
        setInteger(GUIDE_VERSION, guideVersion);
    }

    public int getGuideVersion() {
        return preferences.getInt(GUIDE_VERSION, 0);
    }


    public void setPushNotificationId(final String id) {
        setString(NOTIFICATION_DEVICE_KEY, id);
    }

    /**
     * Returns null until setPushNotificationId has stored a value under the GCM_REGISTRATION_ID
     * key.
     */
    public String getPushNotificationId() {
        return preferences.getString(NOTIFICATION_DEVICE_KEY, null);
    }

    /**
     * Defaults to true: notifications count as enabled until a caller stores false.
     */
    public boolean areNotificationsEnabled() {
        return preferences.getBoolean(ARE_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(final boolean set) {
        setBoolean(ARE_NOTIFICATIONS_ENABLED, set);
    }

    public boolean areTourRecommendationsEnabled() {
        return preferences.getBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, true);
    }

    public void setTourRecommendationsEnabled(final boolean set) {
        setBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, set);
    }

    public void setMapProviderName(final String name) {
        setString(MAP_PROVIDER_NAME, name);
    }

    /**
     * The fallback is the string resource default_map_provider_name, used only when the key is
     * absent. An empty string, stored or as the resource, yields null. Any other value goes
     * through Enum.valueOf, which throws IllegalArgumentException if it does not name a
     * MapProviderName constant.
     */
    public MapProviderFactory.MapProviderName getMapProviderName() {
        final String guideProviderName = preferences.getString(MAP_PROVIDER_NAME, applicationContext.getString(R.string.default_map_provider_name));
        return guideProviderName.isEmpty() ? null : MapProviderFactory.MapProviderName.valueOf(guideProviderName);
    }

    /**
     * One flag per guide version: the key is the constant, an underscore and the version, so
     * version "42" reads IS_SKOBBLER_META_DOWNLOADED_42.
     */
    public boolean isSkobblerMetaDownloaded(final String guideVersion) {
        return preferences.getBoolean(IS_SKOBBLER_META_DOWNLOADED + '_' + guideVersion, false);
    }

    public void setSkobblerMetaDownloaded(final String guideVersion, final boolean isDownloaded) {
        setBoolean(IS_SKOBBLER_META_DOWNLOADED + '_' + guideVersion, isDownloaded);
    }

    public boolean areDeveloperOptionsEnabled() {
        return preferences.getBoolean(DEVELOPER_OPTIONS_ENABLED, false);
    }

    public void setDeveloperOptionsEnabled(final boolean set) {
        setBoolean(DEVELOPER_OPTIONS_ENABLED, set);
    }

    public static final String SKOBBLER_CURRENT_VERSION = "SKOBBLER_CURRENT_VERSION";

    public void setSkobblerCurrentVersion(final String version) {
        setString(SKOBBLER_CURRENT_VERSION, version);
    }

    public String getSkobblerCurrentVersion() {
        return preferences.getString(SKOBBLER_CURRENT_VERSION, null);
    }

    /**
     * Stores the enum's toString() and reads it back with valueOf in getCurrentMapsUpgradePath.
     * The round trip relies on toString() matching the constant name, as the enum default does.
     * Passing null stores a null string.
     */
    public void setCurrentMapsUpgradePath(final MapUpgradeFragment.MapUpgradePath currentMapsUpgradePath) {
        setString(CURRENT_MAPS_UPGRADE_PATH, currentMapsUpgradePath != null ? currentMapsUpgradePath.toString() : null);
    }

    public MapUpgradeFragment.MapUpgradePath getCurrentMapsUpgradePath() {
        final String currentMapUpgradePathString = preferences.getString(CURRENT_MAPS_UPGRADE_PATH, null);
        // A missing key gives null. A stored string that is not a MapUpgradePath constant name
        // makes valueOf throw IllegalArgumentException.
        return currentMapUpgradePathString != null ? MapUpgradeFragment.MapUpgradePath.valueOf(currentMapUpgradePathString) : null;
    }

    public static final String GUIDE_OPEN_COUNT = "GUIDE_OPEN_COUNT_";

    /**
     * Writes the boolean key MAP_VERSION_UPGRADE_COMPLETED_<version>. This works even though the
     * constant is declared below, because Java resolves static constants regardless of source
     * order.
     */
    public void setMapVersionUpgradeWizardShown(final String version) {
        setBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN + '_' + version, true);
    }

    /**
     * The stored key text differs from the constant's name. Renaming the string would drop every
     * flag already written under it.
     */
    public static final String MAP_VERSION_UPGRADE_WIZARD_SHOWN = "MAP_VERSION_UPGRADE_COMPLETED";

    public boolean mapVersionUpgradeWizardShown(final String version) {
        return preferences.getBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN + '_' + version, false);
    }

    /**
     * Like the POI counter, this is keyed with the fixed suffix "6.3.2"; the key is
     * GUIDE_OPEN_COUNT_6.3.2.
     */
    public int getGuideOpenCount() {
        return preferences.getInt(GUIDE_OPEN_COUNT + "6.3.2", 0);
    }

    public void incrementGuideOpenCount() {
        setInteger(GUIDE_OPEN_COUNT + "6.3.2", getGuideOpenCount() + 1);
    }

    /**
     * Persists only the guide's string key, not the Guide object; null clears it to a null string.
     * Read it back with getLastOpenedGuideKey.
     */
    public void setLastOpenedGuide(final Guide guide) {
        setString(LAST_OPENED_GUIDE, guide != null ? guide.getStringKey() : null);
    }

    public String getLastOpenedGuideKey() {
        return preferences.getString(LAST_OPENED_GUIDE, null);
    }

    /**
     * One-time lazy migration. If the per-type key is unset (0) and the type is NO_GUIDE_REMINDER,
     * the value under the deprecated single key is copied to the per-type key. Example: legacy
     * 1000, per-type absent → writes 1000 to CRM_REMINDER_OPT_OUT_DATE_NO_GUIDE_REMINDER and
     * returns Date(1000). The legacy key is left in place, and a stored 0 reads as "no opt-out"
     * and returns null.
     */
    public Date getCrmReminderOptOutDate(final CrmNotificationType crmNotificationType) {
        long timeInMillis = preferences.getLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + crmNotificationType.name(), 0);
        if (timeInMillis == 0 && crmNotificationType == CrmNotificationType.NO_GUIDE_REMINDER) {
            final long historicalTimeInMillis = preferences.getLong(CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE, 0);
            if (historicalTimeInMillis != 0) {
                timeInMillis = historicalTimeInMillis;
                setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + crmNotificationType.name(), timeInMillis);
            }
        }
        return timeInMillis != 0 ? new Date(timeInMillis) : null;
    }

    /**
     * Despite its name, this stamps the current wall-clock millis for whichever type is passed,
     * not only the no-guide reminder.
     */
    public void updateNoGuideReminderOptOutDate(final CrmNotificationType crmNotificationType) {
        setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + crmNotificationType.name(), System.currentTimeMillis());
    }

    public int getCrmNoGuideReminderNotificationCount() {
        return preferences.getInt(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, 0);
    }

    /**
     * Returns the value just written, so the caller gets the count including this notification
     * without a second read.
     */
    public int incrementCrmNoGuideReminderNotificationCount() {
        final int newValue = getCrmNoGuideReminderNotificationCount() + 1;
        setInteger(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, newValue);
        return newValue;
    }

    /**
     * The key joins guideId, tripId and the Language's string form with "|": guide 7, trip 0 and a
     * language whose string is "en" give …COUNT_7|0|en. The incrementer builds the same key and
     * must stay in step with it.
     */
    public int getCrmPreviewUpgradeReminderNotificationCount(final int guideId, final int tripId, final Language language) {
        return preferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX
                + guideId + "|" + tripId + "|" + language, 0);
    }

    /**
     * Reads the same prefix with guide.getStringKey() appended. It sees the counter that
     * incrementCrmPreviewUpgradeReminderNotificationCount writes only when that string key has the
     * same guideId|tripId|language form.
     */
    public int getCrmPreviewUpgradeReminderNotificationCount(final Guide guide) {
        return preferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX
                + guide.getStringKey(), 0);
    }

    public int incrementCrmPreviewUpgradeReminderNotificationCount(final int guideId, final int tripId, final Language language) {
        final int newValue = getCrmPreviewUpgradeReminderNotificationCount(guideId, tripId, language) + 1;
        setInteger(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guideId + "|"
                + tripId + "|" + language, newValue);
        return newValue;
    }

    public int getCrmEventBasedDiscountNotificationCount(final String inAppKey) {
        return preferences.getInt(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + inAppKey, 0);
    }

    public int incrementCrmEventBasedDiscountNotificationCount(final String inAppKey) {
        final int newValue = getCrmEventBasedDiscountNotificationCount(inAppKey) + 1;
        setInteger(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + inAppKey, newValue);
        return newValue;
    }

    /**
     * Set, clear and query share one boolean key per CrmNotificationType name, so setting one type
     * leaves every other type untouched.
     */
    public void setPendingCrmReminderConversion(final CrmNotificationType crmNotificationType) {
        setBoolean(CRM_PENDING_CONVERSION_PREFIX + crmNotificationType.name(), true);
    }

    public void clearPendingCrmReminderConversion(final CrmNotificationType crmNotificationType) {
        setBoolean(CRM_PENDING_CONVERSION_PREFIX + crmNotificationType.name(), false);
    }

    public boolean isPendingCrmReminderConversion(final CrmNotificationType crmNotificationType) {
        return preferences.getBoolean(CRM_PENDING_CONVERSION_PREFIX + crmNotificationType.name(), false);
    }

    /**
     * Returns null when no time zone id was stored for this guide id. The string is returned as
     * stored, without any check.
     */
    public String getGuideTimeZoneId(final int guideId) {
        return preferences.getString(GUIDE_TIMEZONE_ID_PREFIX + guideId, null);
    }

    public void setGuideTimeZoneId(final int guideId, String timeZoneId) {
        setString(GUIDE_TIMEZONE_ID_PREFIX + guideId, timeZoneId);
    }

    private static final String APP_START_COUNT_CURRENT_VERSION_PREFIX = "APP_START_COUNT_VERSION_";
    private static final String APP_START_COUNT = "APP_START_COUNT";
    public static final String CURRENT_START_VERSION = "CURRENT_START_VERSION";
    public static final String LAST_START_VERSION = "LAST_START_VERSION";
    private static final String FIRST_SIGN_IN_SESSION = "FIRST_SIGN_IN_SESSION";


    /**
     * Defaults to 70 when updateLastStartAppVersion has never run, so that case reads the same as
     * a start where 70 was the previous stored value.
     */
    public int getLastStartAppVersion() {
        return preferences.getInt(LAST_START_VERSION, 70);
    }

    /**
     * The order matters: the old CURRENT_START_VERSION is read before 70 overwrites it, then it
     * moves to LAST_START_VERSION. Example: first ever call reads 0, stores current=70 and last=0;
     * the next call stores last=70.
     */
    public void updateLastStartAppVersion() {
        final int currentVersion = preferences.getInt(CURRENT_START_VERSION, 0);
        setInteger(CURRENT_START_VERSION, 70);
        setInteger(LAST_START_VERSION, currentVersion);
    }

    public static final String SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_PREFIX = "SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_";

    /**
     * The key carries the fixed suffix 70 and defaults to true, so a reload is requested until the
     * setter records otherwise under that suffix.
     */
    public boolean shouldReloadSkobblerMapResources() {
        return preferences.getBoolean(SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_PREFIX + 70, true);
    }

    /**
     * Stores the negation: passing true for "reloaded" writes false, so
     * shouldReloadSkobblerMapResources() then returns false.
     */
    public void setSkobblerMapResourcesReloaded(final boolean isReloaded) {
        setBoolean(SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_PREFIX + 70, !isReloaded);
    }

    public boolean isPendingNotification(final int guideId) {
        return preferences.getBoolean(PENDING_NOTIFICATION_ID_PREFIX + guideId, false);
    }

    public void setPendingNotification(final int guideId) {
        setBoolean(PENDING_NOTIFICATION_ID_PREFIX + guideId, true);
    }

    /**
     * Clearing writes false rather than removing the key, so the entry stays in the file.
     */
    public void clearPendingNotification(final int guideId) {
        setBoolean(PENDING_NOTIFICATION_ID_PREFIX + guideId, false);
    }

    private static final String API_REQUEST_SERVER_URL_OVERRIDE = "API_REQUEST_SERVER_URL_OVERRIDE";

    public void setApiRequestServerUrlOverride(final String serverUrl) {
        setString(API_REQUEST_SERVER_URL_OVERRIDE, serverUrl);
    }

    /**
     * Reads the API_REQUEST_SERVER_URL_OVERRIDE key that setApiRequestServerUrlOverride writes;
     * null means no override.
     */
    public String getApiRequestServerSpecOverride() {
        return preferences.getString(API_REQUEST_SERVER_URL_OVERRIDE, null);
    }

    private static final String USER_BILLING_CURRENCY_CODE = "USER_BILLING_CURRENCY_CODE";

    public void setUserBillingCurrencyCode(final String currencyCode) {
        setString(USER_BILLING_CURRENCY_CODE, currencyCode);
    }

    /**
     * Falls back to the currency of the default locale's currency NumberFormat only when no code
     * is stored. That derived code is not written back. "XXX", the ISO 4217 code for no currency,
     * and an empty code both become null. An empty string stored under the key is returned as-is.
     */
    public String getUserBillingCurrencyCode() {
        String userBillingCurrentCode = preferences.getString(USER_BILLING_CURRENCY_CODE, null);
        if (userBillingCurrentCode == null) {
            final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
            userBillingCurrentCode = numberFormat.getCurrency().getCurrencyCode();
            if (TextUtils.isEmpty(userBillingCurrentCode) || "XXX".equals(userBillingCurrentCode)) {
                userBillingCurrentCode = null;
            }
        }
        return userBillingCurrentCode;
    }

    private static final String PREFERRED_CURRENCY_CODE = "PREFERRED_CURRENCY_CODE";

    public void setPreferredCurrencyCode(final String currencyCode) {
        setString(PREFERRED_CURRENCY_CODE, currencyCode);
    }

    /**
     * Unlike the billing getter, a stored empty string also falls through, here to
     * getUserBillingCurrencyCode(), so the result can still be null when no usable currency
     * exists.
     */
    public String getPreferredCurrencyCode() {
        String userPreferredCurrentCode = preferences.getString(PREFERRED_CURRENCY_CODE, null);
        if (TextUtils.isEmpty(userPreferredCurrentCode)) {
            userPreferredCurrentCode = getUserBillingCurrencyCode();
        }
        return userPreferredCurrentCode;
    }

    private static final String API_PARTNER_ID_OVERRIDE = "API_PARTNER_ID_OVERRIDE";

    public String getApiPartnerIdOverride() {
        return preferences.getString(API_PARTNER_ID_OVERRIDE, null);
    }

    public void setApiPartnerIdOverride(final String override) {
        setString(API_PARTNER_ID_OVERRIDE, override);
    }

    private static final String API_UP_SELL_PARTNER_ID_OVERRIDE = "API_UP_SELL_PARTNER_ID_OVERRIDE";

    public String getApiUpSellPartnerIdOverride() {
        return preferences.getString(API_UP_SELL_PARTNER_ID_OVERRIDE, null);
    }

    public void setApiUpSellPartnerIdOverride(final String override) {
        setString(API_UP_SELL_PARTNER_ID_OVERRIDE, override);
    }

    private static final String SHOW_CHAPTER_ID_ON_TAP = "SHOW_CHAPTER_ID_ON_TAP";

    public void setShowChapterIdOnTap(final boolean override) {
        setBoolean(SHOW_CHAPTER_ID_ON_TAP, override);
    }

    public boolean shouldShowChapterIdOnTap() {
        return preferences.getBoolean(SHOW_CHAPTER_ID_ON_TAP, false);
    }

    private static final String SYNC_GUIDE_NAVIGATION = "SYNC_GUIDE_NAVIGATION";

    public void setSyncGuideNavigation(final boolean override) {
        setBoolean(SYNC_GUIDE_NAVIGATION, override);
    }

    public boolean shouldSyncGuideNavigation() {
        return preferences.getBoolean(SYNC_GUIDE_NAVIGATION, false);
    }

    private static final String USER_LANGUAGE_KEY = "USER_LANGUAGE_PREFERENCE";

    /**
     * Returns null when the user never picked a language. The value is whatever string
     * setUserLanguage stored.
     */
    public String getUserLanguageKey() {
        return preferences.getString(USER_LANGUAGE_KEY, null);
    }

    public void setUserLanguage(final String languageKey) {
        setString(USER_LANGUAGE_KEY, languageKey);
    }

    // Tutorials

    private static final String TUTORIAL_DISPLAY_COUNT_PREFIX = "TUTORIAL_DISPLAY_COUNT_";

    /**
     * Counts are kept per tutorial key. incrementTutorialDisplayCount writes exactly
     * TUTORIAL_DISPLAY_COUNT_<key>, and a missing key reads as 0.
     */
    public int getTutorialDisplayCount(final String key) {
        return preferences.getInt(TUTORIAL_DISPLAY_COUNT_PREFIX + key, 0);
    }

    /**
     * This is a prefix match, not an exact key, so resetting "map" also zeroes counts stored for
     * "mapDetail" or any key starting with "map". Only Integer-valued entries are reset, and each
     * match is applied as its own edit.
     */
    public void resetTutorialDisplayCount(final String key) {
        final Map<String, ?> sharedPreferenceMap = preferences.getAll();
        for (final Map.Entry<String, ?> entry : sharedPreferenceMap.entrySet()) {
            if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX + key)
                    && entry.getValue() instanceof Integer) {
                setInteger(entry.getKey(), 0);
            }
        }
    }

    /**
     * Zeroes every Integer entry under the tutorial prefix rather than removing it, so the keys
     * stay in the file with value 0.
     */
    public void resetAllTutorialDisplayCounts() {
        final Map<String, ?> sharedPreferenceMap = preferences.getAll();
        for (final Map.Entry<String, ?> entry : sharedPreferenceMap.entrySet()) {
            if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX)
                    && entry.getValue() instanceof Integer) {
                setInteger(entry.getKey(), 0);
            }
        }
    }


    /**
     * Sets every per-user trips sync timestamp to 0, which getTripsLastSyncedSeconds also returns
     * for a user with no entry. Only Long values are touched.
     */
    public void resetAllTripsLastSyncedSeconds() {
        final Map<String, ?> sharedPreferenceMap = preferences.getAll();
        for (final Map.Entry<String, ?> entry : sharedPreferenceMap.entrySet()) {
            if (entry.getKey().startsWith(TRIPS_LAST_SYNCED_SECONDS_PREFIX)
                    && entry.getValue() instanceof Long) {
                setLong(entry.getKey(), 0);
            }
        }
    }

    public void incrementTutorialDisplayCount(final String key) {
        final String keyPrefix = TUTORIAL_DISPLAY_COUNT_PREFIX + key;
        setInteger(keyPrefix, preferences.getInt(keyPrefix, 0) + 1);
    }

    /**
     * The key uses warning.name(), so each constant has its own one-way flag. setWasWarningShown
     * only ever stores true.
     */
    public boolean wasWarningShown(Warning warning) {
        return preferences.getBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(), false);
    }

    public void setWasWarningShown(Warning warning) {
        setBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(), true);
    }

    /**
     * The default comes from the system configuration's locale, not the app's: a country whose
     * ISO3 code equals Locale.US's ("USA") gives false (imperial), and every other country,
     * including an empty one, gives true. A stored choice overrides it.
     */
    public boolean shouldUseMetricSystem() {
        return preferences.getBoolean(USE_METRIC_SYSTEM,
                !Resources.getSystem().getConfiguration().locale.getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country()));
    }

    public void setUseMetricSystem(final boolean useMetric) {
        setBoolean(USE_METRIC_SYSTEM, useMetric);
    }

    /**
     * One flag per new guide version string, so cleanup for each version is recorded separately.
     */
    public boolean deletedOldMapFiles(final String newGuideVersion) {
        return preferences.getBoolean(DELETED_OLD_MAP_FILES_PREFIX + newGuideVersion, false);
    }

    public void setDeletedOldMapFiles(final String newGuideVersion) {
        setBoolean(DELETED_OLD_MAP_FILES_PREFIX + newGuideVersion, true);
    }

    /**
     * Only a name listed in MapFragment.SUPPORTED_TRANSPORT_TYPES is returned. A missing key, a
     * renamed constant or a type no longer in that list all fall back to PEDESTRIAN.
     */
    public MapProvider.TransportType getPreferredTransportType() {
        final String transportTypeName = preferences.getString(PREFERRED_TRANSPORT_TYPE, null);
        for (final MapProvider.TransportType transportType : MapFragment.SUPPORTED_TRANSPORT_TYPES) {
            if (transportType.name().equals(transportTypeName)) {
                return transportType;
            }
        }
        return MapProvider.TransportType.PEDESTRIAN;
    }

    /**
     * Passing null throws NullPointerException on name(), so the setter cannot clear the
     * preference.
     */
    public void setPreferredTransportType(final MapProvider.TransportType transportType) {
        setString(PREFERRED_TRANSPORT_TYPE, transportType.name());
    }

    /**
     * The int and String overloads share one prefix, so version 5 and identifier "5" name the same
     * key. Only the String overload has a setter.
     */
    public boolean isMigrationPerformed(final int version) {
        return preferences.getBoolean(MIGRATION_PERFORMED_PREFIX + version, false);
    }

    public boolean isMigrationPerformed(final String identifier) {
        return preferences.getBoolean(MIGRATION_PERFORMED_PREFIX + identifier, false);
    }

    public void setMigrationPerformed(final String identifier) {
        setBoolean(MIGRATION_PERFORMED_PREFIX + identifier, true);
    }

    public boolean shouldShowTestAds() {
        return preferences.getBoolean(SHOULD_SHOW_TEST_ADS, false);
    }

    public void setShowTestAds(final boolean showTestAds) {
        setBoolean(SHOULD_SHOW_TEST_ADS, showTestAds);
    }

    public boolean shouldShowAdRequestToast() {
        return preferences.getBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, false);
    }

    public void setShowAdRequestToast(final boolean showAdRequestToast) {
        setBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, showAdRequestToast);
    }

    public boolean isAppIntroductionShown() {
        return preferences.getBoolean(APP_INTRODUCTION_SHOWN, false);
    }

    public void setAppIntroductionShown(final boolean introductionShown) {
        setBoolean(APP_INTRODUCTION_SHOWN, introductionShown);
    }

    /**
     * Stored and returned as an opaque string; null until set.
     */
    public void setUaHash(final String uaHash) {
        setString(UA_HASH, uaHash);
    }

    public String getUaHash() {
        return preferences.getString(UA_HASH, null);
    }

    public boolean fellBackToInternalStorage() {
        return preferences.getBoolean(FELL_BACK_TO_INTERNAL_STORAGE, false);
    }

    public void setFellBackToInternalStorage(final boolean fellBackToInternalStorage) {
        setBoolean(FELL_BACK_TO_INTERNAL_STORAGE, fellBackToInternalStorage);
    }

    /**
     * Keyed per in-app product key; null means no coupon is pre-applied for that product.
     */
    public String getPreAppliedCouponCode(final String inAppKey) {
        return preferences.getString(KEY_PRE_APPLIED_COUPON_CODE_PREFIX + inAppKey, null);
    }

    public void setPreAppliedCouponCode(final String inAppKey, final String couponCode) {
        setString(KEY_PRE_APPLIED_COUPON_CODE_PREFIX + inAppKey, couponCode);
    }

    /**
     * Keyed by the guide key passed in. The getter returns null until a code is stored for it.
     */
    public void setGuideDeeplinkCouponCode(String guideKey, String couponCode) {
        setString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + guideKey, couponCode);
    }

    public String getGuideDeeplinkCouponCode(String guideKey) {
        return preferences.getString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + guideKey, null);
    }

    /**
     * Start, end and finished values are separate keys per in-app key. A time that was never set
     * reads as 0, and these accessors do not check it against the other values.
     */
    public void setEventBasedDiscountEndTime(final String inAppKey, final long endTime) {
        setLong(KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX + inAppKey, endTime);
    }

    public long getEventBasedDiscountEndTime(final String inAppKey) {
        return preferences.getLong(KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX + inAppKey, 0);
    }

    public void setEventBasedDiscountStartTime(final String inAppKey, final long startTime) {
        setLong(KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX + inAppKey, startTime);
    }

    public long getEventBasedDiscountStartTime(final String inAppKey) {
        return preferences.getLong(KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX + inAppKey, 0);
    }

    public boolean isEventBasedDiscountFinished(final String inAppKey) {
        return preferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + inAppKey, false);
    }

    /**
     * The versionCode is part of the key, as <prefix><inAppKey>_<versionCode>, so a flag set under
     * one versionCode reads false under any other.
     */
    public boolean isEventBasedDiscountEndOverrideApplied(final String inAppKey, final int versionCode) {
        return preferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + inAppKey + "_" + versionCode, false);
    }

    public void setEventBasedDiscountEndOverrideApplied(final String inAppKey, final int versionCode, final boolean isEventOverridden) {
        setBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + inAppKey + "_" + versionCode, isEventOverridden);
    }


    public void setEventBasedDiscountFinished(final String inAppKey, final boolean isFinished) {
        setBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + inAppKey, isFinished);
    }


    public void setApiNetworkDebuggingEnabled(boolean isApiNetworkDebuggingEnabled) {
        setBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, isApiNetworkDebuggingEnabled);
    }

    public boolean isApiNetworkDebuggingEnabled() {
        return preferences.getBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, false);

    }

    public void setNetworkStatus(String networkStatus) {
        setString(NETWORK_STATUS, networkStatus);
    }

    public String getNetworkStatus() {
        return preferences.getString(NETWORK_STATUS, null);
    }

    public void setShowPushWarning(boolean isEnabled) {
        setBoolean(SHOW_PUSH_WARNING, isEnabled);
    }

    public boolean shouldShowPushWarning() {
        // Defaults to true, so the warning shows until a caller stores false.
        return preferences.getBoolean(SHOW_PUSH_WARNING, true);
    }

    /**
     * Both dates default to 0 when unset. They are stored as given, with no check that check-out
     * follows check-in.
     */
    public long getPreferredAccommodationBookingCheckInDate() {
        return preferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, 0);
    }

    public long getPreferredAccommodationBookingCheckOutDate() {
        return preferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, 0);
    }

    public void setPreferredAccommodationBookingCheckInDate(long checkInDate) {
        setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, checkInDate);
    }

    public void setPreferredAccommodationBookingCheckOutDate(long checkOutDate) {
        setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, checkOutDate);
    }

    public boolean isSingleGuideAppMandatoryFirstGuideUpdateCompleted(final Language language) {
        return preferences.getBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX + language.getKey(), false);
    }

    public void setSingleGuideAppMandatoryFirstGuideUpdateCompleted(final Language language, final boolean completed) {
        setBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX + language.getKey(), completed);
    }

    public void setTripcloudAdvertisementLastDisplayedTime(long lastDisplayedTime) {
        setLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, lastDisplayedTime);
    }

    public long getTripcloudAdvertisementLastDisplayedTime() {
        return preferences.getLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, 0l);
    }

    /**
     * One timestamp per user id; 0 means never synced or reset by resetAllTripsLastSyncedSeconds.
     */
    public long getTripsLastSyncedSeconds(long userId) {
        return preferences.getLong(TRIPS_LAST_SYNCED_SECONDS_PREFIX + userId, 0);
    }

    public void setTripsLastSyncedSeconds(long userId, long value) {
        setLong(TRIPS_LAST_SYNCED_SECONDS_PREFIX + userId, value);
    }


    public void setDatabaseStorageDirectoryPath(String path) {
        setString(DATABASE_STORAGE_DIRECTORY_PATH, path);
    }

    /**
     * Both directory paths return null until set. These getters supply no fallback directory.
     */
    public String getDatabaseStorageDirectoryPath() {
        return preferences.getString(DATABASE_STORAGE_DIRECTORY_PATH, null);
    }

    public void setFileStorageDirectoryPath(String path) {
        setString(FILE_STORAGE_DIRECTORY_PATH, path);
    }

    public String getFileStorageDirectoryPath() {
        return preferences.getString(FILE_STORAGE_DIRECTORY_PATH, null);
    }

    /**
     * Defaults to true: the overlay shows until a caller stores false.
     */
    public boolean showNetworkSettingsOverlay() {
        return preferences.getBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, true);
    }

    public void setNetworkSettingsOverlay(boolean show) {
        setBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, show);
    }

    /**
     * Stored as a long even though it is a counter. This class has no increment helper for it, so
     * callers read, change and write it themselves.
     */
    public void setGuideInternalInterstitialActionCount(long callCount) {
        setLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, callCount);
    }

    public long getGuideInternalIntersitialActionCount() {
        return preferences.getLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, 0);
    }

    public long getLastShownMiniappContainerUpsell() {
        return preferences.getLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, 0);
    }

    public void setLastShownMiniappContainerUpsell(long lastUpsellShown) {
        setLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, lastUpsellShown);
    }

    /**
     * Increments APP_START_COUNT from a default of 0, so the first call stores 1; isFirstStartup
     * reads that same key.
     */
    public void incrementAppSessionCount() {
        setAppStartCount(getAppStartCount() + 1);
    }

    public void incrementAppSessionCountCurrentVersion() {
        setAppStartCountCurrentVersion(getAppStartCountCurrentVersion() + 1);
    }

    /**
     * A start counter separate from APP_START_COUNT, kept under the fixed suffix "6.3.2".
     */
    public int getAppStartCountCurrentVersion() {
        return preferences.getInt(APP_START_COUNT_CURRENT_VERSION_PREFIX + "6.3.2", 0);
    }

    public void setAppStartCountCurrentVersion(int startCount) {
        setInteger(APP_START_COUNT_CURRENT_VERSION_PREFIX + "6.3.2", startCount);
    }

    public int getAppStartCount() {
        return preferences.getInt(APP_START_COUNT, 0);
    }

    public void setAppStartCount(int startCount) {
        setInteger(APP_START_COUNT, startCount);
    }

    /**
     * Despite its parameter name, this stores whatever int is passed as FIRST_SIGN_IN_SESSION.
     * getFirstSignInSession returns 0 until it is set.
     */
    @SuppressWarnings("WeakerAccess")
    public void setFirstSignInSession(int startCount) {
        setInteger(FIRST_SIGN_IN_SESSION, startCount);
    }

    public void setAbTestingOverride(String testName, String variantName) {
        setString(AB_TESTING_OVERRIDE_PREFIX + testName, variantName);
    }

    /**
     * Returns the empty string, not null, when no override exists for the test, so callers must
     * test for emptiness.
     */
    public String getAbTestingOverride(String testName) {
        return preferences.getString(AB_TESTING_OVERRIDE_PREFIX + testName, "");
    }

    public void setInstallId(String installId) {
        setString(KEY_INSTALL_ID, installId);
    }

    /**
     * Returns null until setInstallId runs. This class never creates an id on its own.
     */
    public String getInstallId() {
        return preferences.getString(KEY_INSTALL_ID, null);
    }

    public int getFirstSignInSession() {
        return preferences.getInt(FIRST_SIGN_IN_SESSION, 0);
    }

    /**
     * One last-shown timestamp per guide id, defaulting to 0.
     */
    public long getMastercardPricelessCityPurchaseOverlayLastShown(int guideId) {
        return preferences.getLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + guideId, 0);
    }

    public void setMastercardPricelessCityPurchaseOverlayLastShown(int guideId, long lastShownTimestamp) {
        setLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + guideId, lastShownTimestamp);
    }

    public long getMastercardAustriaPostDownloadDialogLastShown() {
        return preferences.getLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, 0);
    }

    public void setMastercardAustriaPostDownloadDialogLastShown(long lastShownTimestamp) {
        setLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, lastShownTimestamp);
    }

    /**
     * Defaults to true, so the banner is enabled until a caller stores false.
     */
    public boolean isGiftGarsavexUnlimitedBannerEnabled() {
        return preferences.getBoolean(IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED, true);
    }

    public void setGiftGarsavexUnlimitedBannerEnabled(boolean isGiftGarsavexUnlimitedBannerEnabled) {
        setBoolean(IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED, isGiftGarsavexUnlimitedBannerEnabled);
    }

    public boolean areStartupNotificationsEnabled() {
        return preferences.getBoolean(ARE_STARTUP_NOTIFICATIONS_ENABLED, true);
    }

    public void setStartupNotificationsEnabled(boolean areStartupNotificationsEnabled) {
        setBoolean(ARE_STARTUP_NOTIFICATIONS_ENABLED, areStartupNotificationsEnabled);
    }

    /**
     * The fallback argument is computed on every call, even when a path is stored, because Java
     * evaluates it before getString runs.
     */
    public String getUserPreferredStoragePath() {
        return preferences.getString(USER_PREFERRED_STORAGE_PATH, StorageManager.getInstance().getInternalFilesDir().getAbsolutePath());
    }

    public void setUserPreferredStoragePath(String path) {
        setString(USER_PREFERRED_STORAGE_PATH, path);
    }

    /**
     * Returns the empty string when no message prefix is stored for the server user id.
     */
    public String getTripSyncErrorUserMessagePrefix(long serverUserId) {
        return preferences.getString(TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX + serverUserId, "");
    }

    public void setTripSyncErrorUserMessagePrefix(long serverUserId, String prefix) {
        setString(TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX + serverUserId, prefix);
    }

    public void setLastStartMapVersion(String version) {
        setString(LAST_START_MAP_VERSION, version);
    }

    public String getLastStartMapVersion() {
        return preferences.getString(LAST_START_MAP_VERSION, "");
    }

    /**
     * A stored 0 and a missing key both give null. The key holds the UUID's standard string form.
     */
    public Date getLastOptimizedDay(UUID dayUuid) {
        long time = preferences.getLong(LAST_OPTIMIZED_DAY_PREFIX + dayUuid.toString(), 0);
        return time != 0 ? new Date(time) : null;
    }

    public void setLastOptimizedDay(UUID dayUuid, long time) {
        setLong(LAST_OPTIMIZED_DAY_PREFIX + dayUuid.toString(), time);
    }

    /**
     * An empty or missing value gives null. A stored string that is not a valid UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public UUID getLastOpenedTripId(long serverUserId) {
        final String lastOpenedTripId = preferences.getString(KEY_LAST_OPENED_PLACE_LIST_ID_PREFIX + serverUserId, "");
        return lastOpenedTripId.isEmpty() ? null : UUID.fromString(lastOpenedTripId);
    }

    /**
     * Passing null throws NullPointerException on toString(), so there is no way to clear the
     * stored trip id through this setter.
     */
    public void setLastOpenedTripId(UUID lastOpenedTripId, long serverUserId) {
        setString(KEY_LAST_OPENED_PLACE_LIST_ID_PREFIX + serverUserId, lastOpenedTripId.toString());
    }

    public boolean isPendingPushToSyncGuides() {
        return preferences.getBoolean(KEY_PENDING_PUSH_TO_SYNC_GUIDES, false);
    }

    public void setPendingPushToSyncGuides(boolean isPendingPushToSyncGuides) {
        setBoolean(KEY_PENDING_PUSH_TO_SYNC_GUIDES, isPendingPushToSyncGuides);
    }

    public boolean isPendingPushToSyncTrips() {
        return preferences.getBoolean(KEY_PENDING_PUSH_TO_SYNC_TRIPS, false);
    }

    public void setPendingPushToSyncTrips(boolean isPendingPushToSyncTrips) {
        setBoolean(KEY_PENDING_PUSH_TO_SYNC_TRIPS, isPendingPushToSyncTrips);
    }

    public void setSingleGuideAppGuideOpened(boolean isGuideOpened) {
        setBoolean(KEY_SINGLE_GUIDE_APP_GUIDE_OPENED, isGuideOpened);
    }

    public boolean isSingleGuideAppGuideOpened() {
        return preferences.getBoolean(KEY_SINGLE_GUIDE_APP_GUIDE_OPENED, false);
    }

    public boolean showMapDebugOverlay() {
        return preferences.getBoolean(SHOW_MAP_DEBUG_OVERLAY, false);
    }

    public void setMapDebugOverlay(boolean show) {
        setBoolean(SHOW_MAP_DEBUG_OVERLAY, show);
    }

    /**
     * Both storage paths and the unmoved-migration string default to "" rather than null.
     */
    public String getMapStoragePath() {
        return preferences.getString(MAP_STORAGE_PATH, "");
    }

    public void setMapStoragePath(String mapStoragePath) {
        setString(MAP_STORAGE_PATH, mapStoragePath);
    }

    public String getImageStoragePath() {
        return preferences.getString(IMAGES_STORAGE_PATH, "");
    }

    public void setImageStoragePath(String imageStoragePath) {
        setString(IMAGES_STORAGE_PATH, imageStoragePath);
    }

    public void setMapAndImagesStorageMigrationUnmoved(String mapAndImageStorageMigrationUnmoved) {
        setString(MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED, mapAndImageStorageMigrationUnmoved);
    }

    public String getMapAndImagesStorageMigrationUnmoved() {
        return preferences.getString(MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED, "");
    }

    /**
     * An empty stored string gives a new empty HashSet. Otherwise the string is split on ',' and
     * each piece is mapped through Mapper.STRING_INTEGER_MAPPER into a set. Duplicate ids in the
     * string appear once.
     */
    public Set<Integer> getPendingPushNotificationIds() {
        final String ids = preferences.getString(KEY_PENDING_PUSH_NOTIFICATIONS, "");
        return ids.isEmpty() ? new HashSet<Integer>() : CollectionUtils.mapUnique(StringUtils.split(ids, ','), Mapper.STRING_INTEGER_MAPPER);
    }

    /**
     * Joins the ids with ',', the separator getPendingPushNotificationIds splits on.
     */
    public void setPendingPushNotificationIds(Set<Integer> pendingPushNotificationIds) {
        setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(pendingPushNotificationIds, ','));
    }

    /**
     * Read, modify and write back as one joined string. Adding an id already present leaves the
     * set, and so the stored string's contents, unchanged.
     */
    public void addPendingPushNotificationId(int pendingPushNotificationId) {
        final Set<Integer> notificationIds = getPendingPushNotificationIds();
        notificationIds.add(pendingPushNotificationId);
        setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(notificationIds, ','));
    }

    /**
     * Removing an id that is not present still rewrites the string with the same ids.
     */
    public void removePendingPushNotificationId(int pendingPushNotificationId) {
        final Set<Integer> notificationIds = getPendingPushNotificationIds();
        notificationIds.remove(pendingPushNotificationId);
        setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(notificationIds, ','));
    }

    @Override
    public String toString() {
        // Dumps every entry as "key:value" lines in the map's iteration order. Each value is
        // converted with its own toString().
        Map<String, ?> m = preferences.getAll();
        StringBuilder theLotOfThem = new StringBuilder();
        for (String key : m.keySet()) {
            theLotOfThem.append(key).append(':').append(m.get(key).toString()).append('\n');
        }
        return theLotOfThem.toString();
    }

    /**
     * Each helper opens a fresh editor and uses apply(), which updates the in-memory values at
     * once and writes to disk in the background, reporting no success or failure. Separate calls
     * are separate edits, not one transaction.
     */
    private void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The only public write helper: outside code can store any string key in this file. Passing
     * null as the value stores a null string.
     */
    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void setInteger(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void setLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}

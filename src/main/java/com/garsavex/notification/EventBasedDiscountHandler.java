package com.garsavex.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * The event based discount: for a time window the server's upsell product can be bought with the
 * server's coupon. TwNotificationManager schedules three alarms: the first starts the discount,
 * the second reminds of it and the third ends it.
 */
public class EventBasedDiscountHandler implements CrmNotificationHandler {

    private static final CrmNotificationType TYPE = CrmNotificationType.EVENT_BASED_DISCOUNT;

    private static final String KEY_PRODUCT_ID = "mobile_crm_upsell_product_id";
    private static final String KEY_COUPON_CODE = "mobile_crm_upsell_product_coupon_code";
    private static final String KEY_PROMO_TEXT = "mobile_crm_upsell_promo_text";

    public EventBasedDiscountHandler() {
        //do nothing
    }

    @Override
    public void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        final int ordinal = intent.getIntExtra(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0);
        final Map<String, String> settings = getCrmNotificationStrings(AppState.getInstance().getServerConfig());
        final String productId = settings != null ? settings.get(KEY_PRODUCT_ID) : null;
        final String couponCode = settings != null ? settings.get(KEY_COUPON_CODE) : null;

        if (productId == null || couponCode == null) {
            TwNotificationManager.cancelEventBasedDiscount(context, false);
            return;
        }

        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        switch (ordinal) {
            case 1:
                // The discount starts: the coupon is applied when the product is bought
                userSharedPreferences.setPreAppliedCouponCode(productId, couponCode);
                EventBus.getDefault().post(new EventBasedDiscountStartedEvent());
                showNotification(context, settings.get("mobile_crm_upsell_notification_text_step_1"), ordinal);
                break;
            case 2:
                showNotification(context, settings.get("mobile_crm_upsell_notification_text_step_2"), ordinal);
                break;
            case 3:
                // The discount ends
                TwNotificationManager.cancelEventBasedDiscount(context, false);
                break;
            default:
                TwLog.e(getClass(), "Invalid ordinal for event based discount: " + ordinal);
                break;
        }
    }

    private void showNotification(final Context context, final String message, final int ordinal) {
        if (message == null) {
            TwLog.i(getClass(), "No text defined for event based discount notification " + ordinal + ", skipping it.");
            return;
        }

        // The id matches the one TwNotificationManager.cancelEventBasedDiscount removes
        NoGuideReminderHandler.showCrmNotification(context, TYPE, ordinal, message, ChannelTemplate.GARSAVEX_NEWS);

        final Map<String, String> settings = getCrmNotificationStrings(AppState.getInstance().getServerConfig());
        final String productId = settings != null ? settings.get(KEY_PRODUCT_ID) : null;
        if (productId != null) {
            DataController.getInstance().getUserSharedPreferences().incrementCrmEventBasedDiscountNotificationCount(productId);
        }
        AnalyticsManager.getInstance().logCrmReminderShown(context, TYPE, ordinal);
    }

    /**
     * Opens the purchase of the discounted product.
     */
    @Override
    public void onNotificationClicked(AbstractFragmentActivity activity, Bundle data) {
        if (activity == null) {
            return;
        }

        final PurchasableItem item = getDiscountedPurchasableItem(AppState.getInstance().getServerConfig(),
                DataController.getInstance().getUserSharedPreferences());
        if (item != null) {
            activity.startActivity(PurchaseActivity.newPurchaseIntent(item, PurchaseSource.SALES_PUSH, activity));
        }
        AnalyticsManager.getInstance().logCrmReminderClicked(activity, TYPE,
                data.getInt(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
    }

    /**
     * Swiping the notification away opts out of further discounts; the running one stays.
     */
    @Override
    public void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        DataController.getInstance().getUserSharedPreferences().updateNoGuideReminderOptOutDate(TYPE);
        AnalyticsManager.getInstance().logCrmReminderOptOut(context, TYPE,
                intent.getIntExtra(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
    }

    /**
     * A discount that has finished for the product may run once more, with the override of an app
     * version.
     *
     * @param versionCode the app version that brings the override; the caller records that it was
     *                    applied for this version
     */
    public boolean isEligibleForDiscountEndOverride(final String productId, final int versionCode) {
        return DataController.getInstance().getUserSharedPreferences().isEventBasedDiscountFinished(productId);
    }

    /**
     * The discounted product was bought: the discount is over. A purchase within the conversion
     * window after a discount notification was tapped counts as its conversion.
     */
    public void onItemPurchased(final PurchasableItem purchasableItem, final Context context) {
        if (purchasableItem == null || !isDiscountedProduct(purchasableItem.getInAppProductId())) {
            return;
        }

        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        if (userSharedPreferences.isPendingCrmReminderConversion(TYPE)) {
            AnalyticsManager.getInstance().logCrmReminderConverted(context, TYPE, purchasableItem,
                    userSharedPreferences.getCrmEventBasedDiscountNotificationCount(purchasableItem.getInAppProductId()));
        }
        TwNotificationManager.cancelEventBasedDiscount(context, true);
    }

    /**
     * A purchase of the discounted product was restored: the discount is over.
     */
    public void onItemRestored(final String productId, final Context context) {
        if (isDiscountedProduct(productId)) {
            TwNotificationManager.cancelEventBasedDiscount(context, false);
        }
    }

    /**
     * @return the product of the discount while the discount runs, null otherwise
     */
    public PurchasableItem getDiscountedPurchasableItem(final ServerConfig serverConfig, final UserSharedPreferences userSharedPreferences) {
        final Map<String, String> settings = getCrmNotificationStrings(serverConfig);
        final String productId = settings != null ? settings.get(KEY_PRODUCT_ID) : null;
        if (productId == null || userSharedPreferences.getPreAppliedCouponCode(productId) == null) {
            return null;
        }

        final long userId = UserAccountManager.getInstance().getSignedInUserId();
        final GuideManager guideManager = GuideManager.getInstance();
        if (guideManager.getCurrentGuideList().isAccessible(productId, userId)
                || guideManager.getCurrentPackageList().isPurchased(productId, userId)) {
            return null;
        }

        final Language language = LanguageManager.getInstance().getAppLanguage();
        final PurchasableItem guide = guideManager.getCachedServerListedGuide(productId, language);
        return guide != null ? guide : guideManager.getCachedServerListedPackage(productId, language);
    }

    /**
     * @return the server's promotion text of the discount, null if none
     */
    public String getDiscountPromoText(final ServerConfig serverConfig) {
        final Map<String, String> settings = getCrmNotificationStrings(serverConfig);
        return settings != null ? settings.get(KEY_PROMO_TEXT) : null;
    }

    public long getDiscountStartTime(final String productId) {
        return DataController.getInstance().getUserSharedPreferences().getEventBasedDiscountStartTime(productId);
    }

    public long getDiscountEndTime(final String productId) {
        return DataController.getInstance().getUserSharedPreferences().getEventBasedDiscountEndTime(productId);
    }

    private static boolean isDiscountedProduct(final String productId) {
        final Map<String, String> settings = getCrmNotificationStrings(AppState.getInstance().getServerConfig());
        return productId != null && settings != null && productId.equals(settings.get(KEY_PRODUCT_ID));
    }

    private static Map<String, String> getCrmNotificationStrings(final ServerConfig serverConfig) {
        return serverConfig != null && serverConfig.isStatusOK() ? serverConfig.getCrmNotificationStrings() : null;
    }
}

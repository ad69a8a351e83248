/*
 * Two fixed name lists of server config attributes, split by value type: integers for the step
 * timings and strings for texts and the discount product and coupon. Both lists are unmodifiable,
 * so add or remove throws UnsupportedOperationException. The handlers read these names as keys of
 * the config's CRM string map; for example, NoGuideReminderHandler builds
 * "mobile_crm_no_guide_notification_text_step_" + ordinal, giving the step 2 key for ordinal 2.
 */
package com.garsavex.notification;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The attributes of the server config that configure the CRM notifications.
 */
public final class CrmNotificationAttributes {

    /**
     * Timeouts in hours.
     */
    public static final List<String> CRM_NOTIFICATION_INTEGER_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
            "mobile_crm_preview_notification_hours_step_1",
            "mobile_crm_preview_notification_hours_step_2",
            "mobile_crm_preview_notification_hours_step_3",
            "mobile_crm_no_guide_notification_timeout_step_1",
            "mobile_crm_no_guide_notification_timeout_step_2",
            "mobile_crm_no_guide_notification_timeout_step_3",
            "mobile_crm_no_guide_notification_final_repeat_interval",
            "mobile_crm_upsell_notification_hours_step_1",
            "mobile_crm_upsell_notification_hours_step_2",
            "mobile_crm_upsell_notification_hours_step_3"));

    /**
     * Notification texts ("%s" in a preview text is the guide name), and the product and coupon
     * of the event based discount.
     */
    public static final List<String> CRM_NOTIFICATION_STRING_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
            "mobile_crm_preview_notification_text_step_1",
            "mobile_crm_preview_notification_text_step_2",
            "mobile_crm_preview_notification_text_step_3",
            "mobile_crm_no_guide_notification_text_step_1",
            "mobile_crm_no_guide_notification_text_step_2",
            "mobile_crm_no_guide_notification_text_step_3",
            "mobile_crm_upsell_notification_text_step_1",
            "mobile_crm_upsell_notification_text_step_2",
            "mobile_crm_upsell_promo_text",
            "mobile_crm_upsell_product_id",
            "mobile_crm_upsell_product_coupon_code"));

    /**
     * Private, so the class cannot be instantiated and only holds the two static lists.
     */
    private CrmNotificationAttributes() {
    }
}

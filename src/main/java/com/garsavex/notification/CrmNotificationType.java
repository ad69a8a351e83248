package com.garsavex.notification;

/**
 * The kinds of local CRM notifications. The names are used as alarm and intent actions.
 */
public enum CrmNotificationType {
    PREVIEW_PURCHASE_REMINDER,
    NO_GUIDE_REMINDER,
    EVENT_BASED_DISCOUNT;

    /**
     * @return the type of the name, null if the name is null or no type
     */
    public static CrmNotificationType nullableValueOf(final String name) {
        if (name != null) {
            for (CrmNotificationType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    public CrmNotificationHandler newHandler() {
        switch (this) {
            case PREVIEW_PURCHASE_REMINDER:
                return new PreviewPurchaseReminderHandler();
            case NO_GUIDE_REMINDER:
                return new NoGuideReminderHandler();
            case EVENT_BASED_DISCOUNT:
            default:
                return new EventBasedDiscountHandler();
        }
    }
}

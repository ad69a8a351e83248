package com.garsavex.notification;

/**
 * Posted when an event based discount ended or was withdrawn.
 */
public class EventBasedDiscountEndedEvent {

    /**
     * The product that was discounted, null if not known.
     */
    public final String productId;

    public EventBasedDiscountEndedEvent(final String productId) {
        this.productId = productId;
    }
}

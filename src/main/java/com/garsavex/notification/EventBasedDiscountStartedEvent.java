package com.garsavex.notification;

/**
 * Posted when an event based discount started.
 */
public class EventBasedDiscountStartedEvent {
}

package com.garsavex.notification;

import android.content.Context;

/**
 * Registers the device for push notifications
 */
public interface PushNotificationProvider {

    /**
     * Registers the device through the given context and returns a string result.
     */
    String registerForPushNotifications(Context context);

}

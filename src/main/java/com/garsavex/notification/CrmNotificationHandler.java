package com.garsavex.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.garsavex.activities.AbstractFragmentActivity;

/**
 * Handles the local notifications of one {@link CrmNotificationType}.
 */
public interface CrmNotificationHandler {

    /**
     * Called when an alarm of the type went off.
     */
    void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationManager);

    /**
     * Called when the app was opened by tapping a notification of the type.
     */
    void onNotificationClicked(AbstractFragmentActivity activity, Bundle data);

    /**
     * Called when the user swiped away a notification of the type.
     */
    void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager);
}

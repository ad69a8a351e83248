/*
 * Routes alarm broadcasts by intent category. An intent whose categories include the notification
 * manager's class name goes to TwNotificationManager.onAlarmTriggered, an intent with no
 * categories is logged as a warning, and any other intent is ignored.
 */
package com.garsavex.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsavex.helpers.TwLog;
import com.garsavex.notification.TwNotificationManager;

import java.util.Set;

public class AlarmBroadcastReceiver
        extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Set<String> categories = intent.getCategories();
        if (categories == null || categories.isEmpty()) {
            TwLog.w(this.getClass(), new IllegalArgumentException("An intent category is requred"));
        }
        else {
            // The fully qualified class name serves as the category, so an alarm intent must carry
            // exactly that string to be dispatched.
            String categoryNotification = TwNotificationManager.class.getName();
            if (categories.contains(categoryNotification)) {
                TwNotificationManager.onAlarmTriggered(context, intent);
            }
        }
    }

}

/*
 * Handles a broadcast by obtaining the preview restriction manager instance and, 3 seconds later,
 * scheduling no-guide reminders and clearing pending CRM reminder conversions for every CRM
 * notification type.
 */
package com.garsavex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garsavex.notification.CrmNotificationType;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        PreviewRestrictionManager.getInstance();

        // Set up the reminders after a delay of 3 seconds
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        TwNotificationManager.scheduleNoGuideReminders(context.getApplicationContext());

                        TwNotificationManager.clearCrmReminderPendingConversion(context, CrmNotificationType.values());
                    }
                },
                3000L);
    }

}

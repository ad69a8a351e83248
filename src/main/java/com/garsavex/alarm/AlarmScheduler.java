package com.garsavex.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Schedules, cancels and looks up alarms that are delivered to the {@link AlarmBroadcastReceiver}.
 * An alarm is identified by its request code, action and categories; its extras are delivered
 * with it.
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    /**
     * @param requestCode  identifies the alarm together with the action and categories
     * @param categories   the categories of the delivered intent; the receiver routes by them
     * @param delayMillis  the time from now until the alarm goes off
     * @param wakeup       whether the alarm wakes up the device
     * @param repeatMillis the interval of a repeating alarm, 0 for a one-time alarm
     * @param extras       delivered with the alarm, may be null
     */
    public static void scheduleAlarm(final Context context, final int requestCode, final String[] categories,
                                     final String action, final long delayMillis, final boolean wakeup,
                                     final long repeatMillis, final Bundle extras) {
        final Intent intent = newAlarmIntent(context, categories, action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | getImmutableFlag());
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final int type = wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        final long triggerAtMillis = System.currentTimeMillis() + delayMillis;

        if (repeatMillis > 0L) {
            alarmManager.setRepeating(type, triggerAtMillis, repeatMillis, pendingIntent);
        } else {
            alarmManager.set(type, triggerAtMillis, pendingIntent);
        }
    }

    public static void cancelAlarm(final Context context, final int requestCode, final String[] categories,
                                   final String action) {
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                newAlarmIntent(context, categories, action), PendingIntent.FLAG_NO_CREATE | getImmutableFlag());
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static boolean isAlarmScheduled(final Context context, final int requestCode, final String[] categories,
                                           final String action) {
        return PendingIntent.getBroadcast(context, requestCode, newAlarmIntent(context, categories, action),
                PendingIntent.FLAG_NO_CREATE | getImmutableFlag()) != null;
    }

    private static Intent newAlarmIntent(final Context context, final String[] categories, final String action) {
        final Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(action);
        for (String category : categories) {
            intent.addCategory(category);
        }
        return intent;
    }

    private static int getImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}

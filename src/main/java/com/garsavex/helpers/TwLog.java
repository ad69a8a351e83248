package com.garsavex.helpers;

import android.util.Log;

import com.garsavex.BuildConfig;

/**
 * The app's log: passes messages to {@link Log} while logging is enabled. The tag is the simple
 * name of the given class, or the given tag. The switch is held in memory only: it starts off in
 * release builds, and the developer options turn it on and off.
 */
public final class TwLog {

    private static volatile boolean loggingEnabled = BuildConfig.DEBUG;

    private TwLog() {
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Writes the message, followed by the throwable's stack trace when one is given.
     */
    private static void log(int priority, String tag, String message, Throwable t) {
        if (loggingEnabled) {
            Log.println(priority, tag, t == null ? String.valueOf(message) : message + '\n' + Log.getStackTraceString(t));
        }
    }

    public static void v(Class<?> cls, String message) {
        log(Log.VERBOSE, cls.getSimpleName(), message, null);
    }

    public static void d(Class<?> cls, String message) {
        log(Log.DEBUG, cls.getSimpleName(), message, null);
    }

    public static void i(Class<?> cls, String message) {
        log(Log.INFO, cls.getSimpleName(), message, null);
    }

    public static void i(Class<?> cls, String message, Throwable t) {
        log(Log.INFO, cls.getSimpleName(), message, t);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void w(Class<?> cls, String message) {
        log(Log.WARN, cls.getSimpleName(), message, null);
    }

    public static void w(Class<?> cls, String message, Throwable t) {
        log(Log.WARN, cls.getSimpleName(), message, t);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void w(Class<?> cls, Throwable t) {
        log(Log.WARN, cls.getSimpleName(), t.getMessage(), t);
    }

    public static void e(Class<?> cls, String message) {
        log(Log.ERROR, cls.getSimpleName(), message, null);
    }

    public static void e(Class<?> cls, String message, Throwable t) {
        log(Log.ERROR, cls.getSimpleName(), message, t);
    }

    public static void e(String tag, String message, Throwable t) {
        log(Log.ERROR, tag, message, t);
    }
}

package com.garsavex.helpers;

import android.content.Context;

/**
 * Records caught exceptions that should not have happened. Crash reporting is an outside
 * service; here the exceptions go to the app log.
 */
public final class CrashLogger {

    private CrashLogger() {
    }

    public static CrashLogger getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Called once at application start. Nothing needs setting up for the log.
     */
    public void initialize(Context context) {
        TwLog.i(CrashLogger.class, "Crash logging initialized");
    }

    public void logException(Throwable throwable) {
        TwLog.e(CrashLogger.class, "Logged exception", throwable);
    }

    private static final class LazyHolder {
        private static final CrashLogger INSTANCE = new CrashLogger();
    }
}

// Stand-in for the Skobbler map SDK (not served): switches the library's logging on or off.
package com.skobbler.ngx.util;

public class SKLogging {
    private static volatile boolean logsEnabled;

    public static void enableLogs(boolean enabled) {
        logsEnabled = enabled;
    }
}

// Stand-in for Adjust attribution's log level (not served).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, INFO
}

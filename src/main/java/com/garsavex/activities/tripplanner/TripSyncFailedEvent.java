package com.garsavex.activities.tripplanner;

/**
 * Posted when a trip sync failed. The code is the server's response code (0 when no response came);
 * the message is the server's user message, or null.
 */
public class TripSyncFailedEvent {
    private final int mErrorCode;
    private final String mErrorMessage;

    public TripSyncFailedEvent(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}

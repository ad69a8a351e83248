package com.garsavex.guide;

/**
 * Posted when fetching the user's mobile sales failed; the message may be null.
 */
public class SyncDownFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public SyncDownFailedEvent(final int errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }
}

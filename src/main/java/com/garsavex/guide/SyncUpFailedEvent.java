package com.garsavex.guide;

/**
 * Posted when linking the local value guides on the server failed; the message may be null.
 */
public class SyncUpFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public SyncUpFailedEvent(final int errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}

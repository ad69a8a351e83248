package com.garsavex.guide;

/**
 * Posted when acquiring a guide failed; the message may be null.
 */
public class AcquireGuideFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public AcquireGuideFailedEvent(final int errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }
}

package com.garsavex.guide;

/**
 * Posted when acquiring a package failed; the message may be null.
 */
public class AcquirePackageFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public AcquirePackageFailedEvent(final int errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }
}

package com.garsavex.account;

/**
 * Posted when a device of the user could not be deactivated; the message may be null.
 */
public class DeactivateDeviceFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public DeactivateDeviceFailedEvent(final String errorMessage, final int errorCode) {
        this.mErrorMessage = errorMessage;
        this.mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}

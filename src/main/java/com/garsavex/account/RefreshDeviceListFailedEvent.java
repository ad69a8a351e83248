package com.garsavex.account;

/**
 * Posted when the signed in user's device list could not be fetched; the message may be null.
 */
public class RefreshDeviceListFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public RefreshDeviceListFailedEvent(final String errorMessage, final int errorCode) {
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

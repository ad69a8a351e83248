package com.garsavex.account;

/**
 * Posted when the signed in user's password could not be changed; the message may be null.
 */
public class ChangePasswordFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public ChangePasswordFailedEvent(final String errorMessage, final int errorCode) {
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

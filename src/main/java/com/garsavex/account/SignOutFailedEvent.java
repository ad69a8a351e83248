package com.garsavex.account;

/**
 * Posted when signing out failed; the message may be null.
 */
public class SignOutFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public SignOutFailedEvent(final String errorMessage, final int errorCode) {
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

package com.garsavex.account;

/**
 * Posted when no password could be set for the signed in user; the message may be null.
 */
public class SetPasswordFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public SetPasswordFailedEvent(final String errorMessage, final int errorCode) {
        this.mErrorMessage = errorMessage;
        this.mErrorCode = errorCode;
    }
}

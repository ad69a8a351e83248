package com.garsavex.account;

/**
 * Posted when signing up the user with the given id failed; the message may be null.
 */
public class SignUpFailedEvent {

    private final long mUserId;
    private final String mErrorMessage;
    private final int mErrorCode;

    public SignUpFailedEvent(final long userId, final String errorMessage, final int errorCode) {
        this.mUserId = userId;
        this.mErrorMessage = errorMessage;
        this.mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}

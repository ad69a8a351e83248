package com.garsavex.account;

/**
 * Posted when resetting the password of the user with the given id failed; the message may be null.
 */
public class ResetPasswordFailedEvent {

    private final long mUserId;
    private final String mErrorMessage;
    private final int mErrorCode;

    public ResetPasswordFailedEvent(final long userId, final String errorMessage, final int errorCode) {
        this.mUserId = userId;
        this.mErrorMessage = errorMessage;
        this.mErrorCode = errorCode;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}

package com.garsavex.account;

/**
 * Posted when the server rejected the user name or password chosen at sign-up; the message may be null.
 */
public class CheckUserInputFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;
    private final long mUserId;
    private final String mUsername;
    private final String mPassword;

    public CheckUserInputFailedEvent(final String errorMessage,
                                     final int errorCode,
                                     final long userId,
                                     final String username,
                                     final String password) {
        this.mErrorMessage = errorMessage;
        this.mErrorCode = errorCode;
        this.mUserId = userId;
        this.mUsername = username;
        this.mPassword = password;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}

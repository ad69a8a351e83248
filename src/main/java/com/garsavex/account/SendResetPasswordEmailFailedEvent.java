package com.garsavex.account;

/**
 * Posted when the reset password e-mail could not be sent; the message may be null.
 */
public class SendResetPasswordEmailFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public SendResetPasswordEmailFailedEvent(final String errorMessage, final int errorCode) {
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

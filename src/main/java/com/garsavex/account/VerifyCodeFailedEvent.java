package com.garsavex.account;

/**
 * Posted when the server rejected the code of an e-mail link; the message may be null.
 */
public class VerifyCodeFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public VerifyCodeFailedEvent(final String errorMessage, final int errorCode) {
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

package com.garsavex.guide;

/**
 * Posted when restoring purchases failed; the message may be null.
 */
public class RestorePurchasesFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public RestorePurchasesFailedEvent(final int errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }
}

package com.garsavex.guide;

/**
 * Posted when the server's guide catalogue could not be fetched; the message may be null.
 */
public class RefreshServerListedGuidesFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public RefreshServerListedGuidesFailedEvent(final int errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }
}

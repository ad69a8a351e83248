package com.garsavex.account;

/**
 * Posted when the user's data could not be changed; the message may be null.
 */
public class UpdateUserDataFailedEvent {

    private final UserData mUserData;
    private final String mRequestCode;
    private final String mErrorMessage;
    private final int mErrorCode;

    public UpdateUserDataFailedEvent(final UserData userData,
                                     final String requestCode,
                                     final String errorMessage,
                                     final int errorCode) {
        this.mUserData = userData;
        this.mRequestCode = requestCode;
        this.mErrorMessage = errorMessage;
        this.mErrorCode = errorCode;
    }
}

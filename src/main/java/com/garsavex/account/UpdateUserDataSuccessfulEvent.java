package com.garsavex.account;

/**
 * Posted when the user's data was changed; the request code is the one the change was requested with.
 */
public class UpdateUserDataSuccessfulEvent {

    private final User mUser;
    private final String mRequestCode;

    public UpdateUserDataSuccessfulEvent(final User user, final String requestCode) {
        this.mUser = user;
        this.mRequestCode = requestCode;
    }

    public User getUser() {
        return mUser;
    }
}

package com.garsavex.account;

/**
 * Posted when the signed in user's data was fetched again.
 */
public class RefreshUserDataSuccessfulEvent {

    private final User mUser;

    public RefreshUserDataSuccessfulEvent(final User user) {
        this.mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}

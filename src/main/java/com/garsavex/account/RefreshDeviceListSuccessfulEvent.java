package com.garsavex.account;

/**
 * Posted when the signed in user's device list was fetched again.
 */
public class RefreshDeviceListSuccessfulEvent {

    private final User mUser;

    public RefreshDeviceListSuccessfulEvent(final User user) {
        this.mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}

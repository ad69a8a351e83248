package com.garsavex.account;

/**
 * Posted when the signed in user's password was changed.
 */
public class ChangePasswordSuccessfulEvent {

    private final User mUser;

    public ChangePasswordSuccessfulEvent(final User user) {
        this.mUser = user;
    }
}

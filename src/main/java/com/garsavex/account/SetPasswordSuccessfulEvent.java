package com.garsavex.account;

/**
 * Posted when a password was set for the signed in user.
 */
public class SetPasswordSuccessfulEvent {

    private final User mUser;

    public SetPasswordSuccessfulEvent(final User user) {
        this.mUser = user;
    }
}

package com.garsavex.account;

/**
 * Posted when a user signed in, interactively or by signing up.
 */
public class SignInSuccessfulEvent {

    private final User mUser;

    public SignInSuccessfulEvent(final User user) {
        this.mUser = user;
    }
}

package com.garsavex.account;

/**
 * Posted when the server accepted the user name and password chosen at sign-up.
 */
public class CheckUserInputSuccessfulEvent {

    private final long mUserId;
    private final String mUsername;
    private final String mPassword;

    public CheckUserInputSuccessfulEvent(final long userId, final String username, final String password) {
        this.mUserId = userId;
        this.mUsername = username;
        this.mPassword = password;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}

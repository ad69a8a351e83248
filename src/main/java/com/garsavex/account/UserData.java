/*
 * Holds a user's profile values in final fields copied from a Builder. A Builder either starts
 * empty or copies an existing UserData, takes chained setters, and build() makes a new instance.
 * Changing one value therefore means Builder(old).setX(...).build(), which leaves the old instance
 * as it was.
 */
package com.garsavex.account;

import java.io.Serializable;

/**
 * The profile data of a user as the server holds it. Immutable; changed copies are made with a
 * {@link Builder}.
 */
public final class UserData implements Serializable {

    /**
     * Kept fixed so stored instances still deserialize; changing it makes reading earlier
     * serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = -1645283290383526651L;

    private final String mUsername;
    private final String mEmail;
    private final boolean mHasPassword;
    private final String mPasswordHint;
    private final String mProfilePictureUrl;

    /**
     * Private, so build() is the only way in; the values are copied, so later setter calls on the
     * same builder leave this instance unchanged.
     */
    private UserData(final Builder builder) {
        mUsername = builder.mUsername;
        mEmail = builder.mEmail;
        mHasPassword = builder.mHasPassword;
        mPasswordHint = builder.mPasswordHint;
        mProfilePictureUrl = builder.mProfilePictureUrl;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * @return whether the account has a password, i.e. can sign in with e-mail and password
     */
    public boolean hasPassword() {
        return mHasPassword;
    }

    public String getPasswordHint() {
        return mPasswordHint;
    }

    public String getProfilePictureUrl() {
        return mProfilePictureUrl;
    }

    @Override
    public String toString() {
        // Only username, e-mail and the password flag are printed; the hint and picture URL are
        // left out.
        return "UserData{" +
                "mUsername='" + mUsername + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mHasPassword=" + mHasPassword +
                '}';
    }

    public static final class Builder {
        private String mUsername;
        private String mEmail;
        private boolean mHasPassword;
        private String mPasswordHint;
        private String mProfilePictureUrl;

        /**
         * Starts with all strings null and mHasPassword false until set.
         */
        public Builder() {
        }

        /**
         * Starts from the values of the given data.
         */
        public Builder(final UserData userData) {
            // Reads the outer class's private fields directly; a null userData throws
            // NullPointerException here.
            mUsername = userData.mUsername;
            mEmail = userData.mEmail;
            mHasPassword = userData.mHasPassword;
            mPasswordHint = userData.mPasswordHint;
            mProfilePictureUrl = userData.mProfilePictureUrl;
        }

        public Builder setUsername(final String username) {
            mUsername = username;
            return this;
        }

        public Builder setEmail(final String email) {
            mEmail = email;
            return this;
        }

        public Builder setHasPassword(final boolean hasPassword) {
            mHasPassword = hasPassword;
            return this;
        }

        public Builder setPasswordHint(final String passwordHint) {
            mPasswordHint = passwordHint;
            return this;
        }

        public Builder setProfilePictureUrl(final String profilePictureUrl) {
            mProfilePictureUrl = profilePictureUrl;
            return this;
        }

        /**
         * Can be called repeatedly: build(), setEmail(x), build() gives two instances that differ
         * only in e-mail.
         */
        public UserData build() {
            return new UserData(this);
        }
    }
}

package com.garsavex.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A signed in user: the server's user id, the identity the user signed in with, the profile data
 * and the user's devices. Immutable; stored encrypted on file while the user is signed in.
 */
public final class User implements Serializable {

    private static final long serialVersionUID = -8287390315919287245L;

    private final long mId;
    private final IdentityProvider mIdentityProvider;
    private final UserData mUserData;
    private final List<UserDevice> mDevices;
    private final int mActiveDeviceLimit;

    /**
     * A newly signed in user; the device list is empty until it is refreshed.
     */
    public User(final IdentityProvider identityProvider, final long id, final UserData userData) {
        this(id, identityProvider, userData, Collections.<UserDevice>emptyList(), 0);
    }

    /**
     * A copy of the user with new profile data.
     */
    public User(final User user, final UserData userData) {
        this(user.mId, user.mIdentityProvider, userData, user.mDevices, user.mActiveDeviceLimit);
    }

    /**
     * A copy of the user with a new device list.
     */
    public User(final User user, final List<UserDevice> devices, final int activeDeviceLimit) {
        this(user.mId, user.mIdentityProvider, user.mUserData, devices, activeDeviceLimit);
    }

    private User(final long id, final IdentityProvider identityProvider, final UserData userData,
                 final List<UserDevice> devices, final int activeDeviceLimit) {
        mId = id;
        mIdentityProvider = identityProvider;
        mUserData = userData;
        mDevices = Collections.unmodifiableList(new ArrayList<>(devices));
        mActiveDeviceLimit = activeDeviceLimit;
    }

    public long getId() {
        return mId;
    }

    public IdentityProvider getIdentityProvider() {
        return mIdentityProvider;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public String getUsername() {
        return mUserData.getUsername();
    }

    public String getEmail() {
        return mUserData.getEmail();
    }

    public String getProfilePictureUrl() {
        return mUserData.getProfilePictureUrl();
    }

    public boolean hasPassword() {
        return mUserData.hasPassword();
    }

    public String getPasswordHint() {
        return mUserData.getPasswordHint();
    }

    public List<UserDevice> getImmutableDeviceList() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }

    @Override
    public String toString() {
        return "User{" +
                "mId=" + mId +
                ", mIdentityProvider=" + mIdentityProvider +
                ", mUserData=" + mUserData +
                ", mDevices=" + mDevices.size() +
                '}';
    }
}

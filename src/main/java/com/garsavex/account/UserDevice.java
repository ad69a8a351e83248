package com.garsavex.account;

import com.garsavex.helpers.Platform;

import java.io.Serializable;
import java.util.Date;

/**
 * A device on which a user's account is used, as the server lists it. Serializable, as device
 * lists travel in intents.
 */
public final class UserDevice implements Serializable {

    private static final long serialVersionUID = 4416052941203787166L;

    private final String mUaHash;
    private final String mModel;
    private final Platform mPlatform;
    private final boolean mIsCurrent;
    private final boolean mIsActive;
    private final Date mLastSynced;

    /**
     * @param uaHash     the id of the device (its ua_hash)
     * @param platform   the platform of the device, null if unknown
     * @param isCurrent  whether it is the device this app runs on
     * @param isActive   whether the device counts against the active device limit
     * @param lastSynced when the device last synchronized, null if never
     */
    public UserDevice(final String uaHash,
                      final String model,
                      final Platform platform,
                      final boolean isCurrent,
                      final boolean isActive,
                      final Date lastSynced) {
        mUaHash = uaHash;
        mModel = model;
        mPlatform = platform;
        mIsCurrent = isCurrent;
        mIsActive = isActive;
        mLastSynced = lastSynced;
    }

    public String getUaHash() {
        return mUaHash;
    }

    public String getModel() {
        return mModel;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public boolean isCurrent() {
        return mIsCurrent;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public Date getLastSynced() {
        return mLastSynced;
    }

    @Override
    public String toString() {
        return "UserDevice{" +
                "mModel='" + mModel + '\'' +
                ", mPlatform=" + mPlatform +
                ", mIsCurrent=" + mIsCurrent +
                ", mIsActive=" + mIsActive +
                '}';
    }
}

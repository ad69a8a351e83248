package com.garsavex.account;

import java.util.List;

/**
 * Posted when a sign-in failed. The message is null when the server gave none. On error 1008
 * (unknown social identity) the code continues the sign-up; on 1009 (device limit) the devices
 * and the limit come along.
 */
public class SignInFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;
    private final long mUserId;
    private final String mCode;
    private final List<UserDevice> mImmutableDeviceList;
    private final int mActiveDeviceLimit;

    public SignInFailedEvent(final String errorMessage,
                             final int errorCode,
                             final long userId,
                             final String code,
                             final List<UserDevice> immutableDeviceList,
                             final int activeDeviceLimit) {
        this.mErrorMessage = errorMessage;
        this.mErrorCode = errorCode;
        this.mUserId = userId;
        this.mCode = code;
        this.mImmutableDeviceList = immutableDeviceList;
        this.mActiveDeviceLimit = activeDeviceLimit;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getCode() {
        return mCode;
    }

    public List<UserDevice> getImmutableDeviceList() {
        return mImmutableDeviceList;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }
}

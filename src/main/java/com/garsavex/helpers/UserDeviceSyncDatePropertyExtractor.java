package com.garsavex.helpers;

import com.garsavex.account.UserDevice;

import java.util.Date;

/**
 * Orders a user's devices by the time they last synced; null for a device never synced.
 */
public class UserDeviceSyncDatePropertyExtractor implements DatePropertyExtractor<UserDevice> {

    @Override
    public Date extract(UserDevice device) {
        return device.getLastSynced();
    }
}

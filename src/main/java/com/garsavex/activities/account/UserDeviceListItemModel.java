/*
 * An immutable value holding a row's icon resource id, title and subtitle; all three are set once
 * in the constructor and only read afterwards.
 */
package com.garsavex.activities.account;

/**
 * What a row of the device list shows.
 */
public final class UserDeviceListItemModel {

    private final int mIconResId;
    private final String mTitle;
    private final String mSubtitle;

    public UserDeviceListItemModel(final int iconResId, final String title, final String subtitle) {
        mIconResId = iconResId;
        mTitle = title;
        mSubtitle = subtitle;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }
}

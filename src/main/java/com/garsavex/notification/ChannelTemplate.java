package com.garsavex.notification;

import android.content.Context;

import com.garsavex.R;

/**
 * The app's own notification channels.
 */
public enum ChannelTemplate {
    GARSAVEX_NEWS("garsavex_news", R.string.notification_channel_garsavex_news),
    MY_ACCOUNT("my_account", R.string.notification_channel_my_account),
    MY_GUIDES("my_guides", R.string.notification_channel_my_guides);

    private final String mId;
    private final int mNameResId;

    ChannelTemplate(final String id, final int nameResId) {
        mId = id;
        mNameResId = nameResId;
    }

    /**
     * @return the channel with its name in the app's current language
     */
    public TwNotificationChannel build(final Context context) {
        return new TwNotificationChannel(mId, context.getString(mNameResId));
    }
}

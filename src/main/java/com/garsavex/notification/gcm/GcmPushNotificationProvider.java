/*
 * Registers the device with Google Cloud Messaging using the sender id from resources and returns
 * the push token.
 */
package com.garsavex.notification.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.R;
import com.garsavex.notification.PushNotificationProvider;

import java.io.IOException;

/**
 * Push notification provider implementation for the Google Cloud Messaging service.
 */
public final class GcmPushNotificationProvider implements PushNotificationProvider {

	@Override
	public String registerForPushNotifications(Context context) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String senderId = context.getString(R.string.gcm_sender_id);
                String pushToken = null;
                try {
                    // An IOException is swallowed, so callers receive null when registration fails
                    // and must handle that.
                    pushToken = gcm.register(senderId);
                } catch (IOException ioException) {
                    //DOES NOTHING
                }
		
		return pushToken;
	}

}

/*
 * Builds the register-device API call. The constructor adds the push key, device and app identity,
 * and the current notification setting as query parameters. buildResponse wraps the reply in a
 * RegisterDeviceResponse, and getMethodNameResourceId names the API method through a string
 * resource.
 */
package com.garsavex.network.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class RegisterDeviceRequest extends AbstractDeviceInfoRequest<RegisterDeviceResponse> {

    private static final long serialVersionUID = 2015442189180514164L;

    /**
     * Registers or update user's device
     *
     * @param pushNotificationId - device push notification ID
     * @param invalidUaHash      - optional field; empty string should be provided as regular one
     * @param language           - language of push notifications
     * @param context            - Application context
     */
    @SuppressLint("HardwareIds")
    public RegisterDeviceRequest(@Nullable String pushNotificationId,
                                 @Nullable String invalidUaHash,
                                 @NonNull Context context,
                                 @NonNull Language language) {
        super(context, language, null);

        addQueryParams("mobile_notification_platform_id", 3);
        // A null push ID omits device_key, but an empty string is still sent. invalid_ua_hash, by
        // contrast, is omitted when it is null or empty.
        if (pushNotificationId != null) {
            addQueryParams("device_key", pushNotificationId);
        }
        if (invalidUaHash != null && !invalidUaHash.isEmpty()) {
            addQueryParams("invalid_ua_hash", invalidUaHash);
        }

        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
        addQueryParams("language", language.toString());
        addQueryParams("device_os_version", android.os.Build.VERSION.RELEASE);
        addQueryParams("device_model", android.os.Build.MODEL);
        addQueryParams("app_version", "6.3.2");
        // ANDROID_ID and Build.SERIAL are the hardware identifiers covered by the HardwareIds lint
        // suppression on the constructor.
        addQueryParams("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        addQueryParams("build_serial", Build.SERIAL);

        // The parameter is the inverse of the preference: notifications enabled sends 0, disabled
        // sends 1. The preference is read when the request is built, so a later change needs a new
        // request.
        if (DataController.getInstance().getUserSharedPreferences().areNotificationsEnabled()) {
            addQueryParams("push_notification_disabled", 0);
        } else {
            addQueryParams("push_notification_disabled", 1);
        }
    }

    @Override
    public RegisterDeviceResponse buildResponse(HttpResponse response, Exception error) {
        return new RegisterDeviceResponse(this, response, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_register_device;
    }
}

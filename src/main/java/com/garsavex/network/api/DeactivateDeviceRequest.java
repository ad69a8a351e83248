package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.UserDevice;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Deactivates one of the user's devices, so another one can become active when the device limit
 * is reached. The user is identified by id and the code of the failed sign-in, or by the session.
 */
public class DeactivateDeviceRequest extends APIRequest<DeactivateDeviceResponse> {

    private static final long serialVersionUID = -8516377005364434806L;

    public DeactivateDeviceRequest(long userId, String code, UserDevice device, Context context, Language language) {
        super(context, language);

        addQueryParams("user_id", userId);
        if (code != null) {
            addQueryParams("code", code);
        }
        addQueryParams("device_ua_hash", device.getUaHash());
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_deactivate_device;
    }

    @Override
    public DeactivateDeviceResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new DeactivateDeviceResponse(this, httpResponse, networkException);
    }
}

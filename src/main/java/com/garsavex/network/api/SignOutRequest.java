/*
 * Builds the sign-out API call from the market id resource, a fixed app identifier and the
 * getUaHash value of the DeviceInfo singleton; buildResponse wraps the HTTP result in a
 * SignOutResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;

import org.apache.http.HttpResponse;

public class SignOutRequest extends APIRequest<SignOutResponse> {

    public SignOutRequest(Context context) {
        super(context);

        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
        // DeviceInfo.getInstance() must be ready when this constructor runs.
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_out;
    }

    @Override
    public SignOutResponse buildResponse(HttpResponse response, Exception exception) {
        return new SignOutResponse(this, response, exception);
    }
}

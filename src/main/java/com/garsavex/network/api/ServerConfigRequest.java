/*
 * Builds the get-server-config API call. The constructor adds the device UA hash, a
 * reset_upsell_intent of 1 and the app version as query parameters. buildResponse wraps the reply
 * in a ServerConfigResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Requests server configuration data for current user and app version
 */
public class ServerConfigRequest extends APIRequest<ServerConfigResponse> {

    private static final long serialVersionUID = 525227861383522901L;

    public ServerConfigRequest(Context context, Language language) {
        super(context, language);

        // The idfa parameter carries the UA hash from DeviceInfo, the same value the other
        // requests send as ua_hash.
        addQueryParams("idfa", DeviceInfo.getInstance().getUaHash());
        addQueryParams("reset_upsell_intent", 1);
        addQueryParams("app_version", "6.3.2");
    }

    @Override
    public ServerConfigResponse buildResponse(HttpResponse response, Exception error) {
        return new ServerConfigResponse(this, response, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_server_config;
    }
}

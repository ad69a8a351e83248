/*
 * Requests the devices linked to the current user. It sends a fixed app identifier, the device
 * hash and the market id from resources, and it parses the reply as a GetUserDevicesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetUserDevicesRequest extends APIRequest<GetUserDevicesResponse> {

	public GetUserDevicesRequest(Context context, Language language) {
		super(context, language);
		String ua_hash = DeviceInfo.getInstance().getUaHash();
		addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
		addQueryParams("ua_hash", ua_hash);
        // getContext() is used here rather than the context parameter, which relies on the base
        // constructor having stored it.
        addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_get_devices;
	}

	@Override
	public GetUserDevicesResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
		return new GetUserDevicesResponse(this, httpResponse, networkException);
	}

}

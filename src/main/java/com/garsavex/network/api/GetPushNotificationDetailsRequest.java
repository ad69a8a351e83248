/*
 * Requests the details of one push notification. It adds the notification id, the market id and a
 * fixed app identifier to the parameters that the device-info base request sets up. The reply is
 * parsed as a GetPushNotificationDetailsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetPushNotificationDetailsRequest extends AbstractDeviceInfoRequest<GetPushNotificationDetailsResponse> {
	private static final long serialVersionUID = -9027293533589259656L;

	public GetPushNotificationDetailsRequest(Context context, Language language, int pushNotificationId) {
		// null is passed as the base request's third argument, so no extra value is given there.
		super(context, language, null);
		addQueryParams("push_notification_id", pushNotificationId);
		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
		// The app identifier is a fixed string; the same value is used by the developer-options
		// and user-devices requests.
		addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
	}
	
	@Override
	public GetPushNotificationDetailsResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
		return new GetPushNotificationDetailsResponse(this, httpResponse, networkException);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_push_notification_details;
	}
}

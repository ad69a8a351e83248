/*
 * Builds the API call that asks the server to send a sign-up email. It adds the email and the app
 * and device identity, plus an optional country and coordinates, as query parameters.
 * buildResponse wraps the reply in a SendSignUpEmailResponse.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class SendSignUpEmailRequest extends APIRequest<SendSignUpEmailResponse> {

    public SendSignUpEmailRequest(String email, Location location, String countryIso, Language language, Context context) {
        super(context, language);

        addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
        addQueryParams("email", email);

        // A null country omits country_code, but an empty string is still sent.
        if (countryIso != null) {
            addQueryParams("country_code", countryIso);
        }

        // Latitude and longitude are sent together or not at all, depending only on whether a
        // Location was given.
        if (location != null) {
            addQueryParams("latitude", location.getLatitude());
            addQueryParams("longitude", location.getLongitude());
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_send_signup_email;
    }

    @Override
    public SendSignUpEmailResponse buildResponse(HttpResponse response, Exception error) {
        return new SendSignUpEmailResponse(this, response, error);
    }
}

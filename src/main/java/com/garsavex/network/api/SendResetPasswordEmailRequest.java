/*
 * Builds the API call that asks the server to send a password-reset email. The constructor adds
 * the email, app identifier, device UA hash and market ID as query parameters. buildResponse wraps
 * the reply in a SendResetPasswordEmailResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class SendResetPasswordEmailRequest extends APIRequest<SendResetPasswordEmailResponse> {

    public SendResetPasswordEmailRequest(String email, Language language, Context context) {
        super(context, language);

        addQueryParams("email", email);
        addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
        // The market ID is read from the integer resource R.integer.market_id through
        // getContext(), after the super call.
        addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_send_reset_password_email;
    }

    @Override
    public SendResetPasswordEmailResponse buildResponse(HttpResponse response, Exception error) {
        return new SendResetPasswordEmailResponse(this, response, error);
    }
}

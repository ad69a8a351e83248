package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Verifies the code of a link the server e-mailed (sign-up or password reset) and returns the user
 * it belongs to.
 */
public class VerifyCodeRequest extends APIRequest<VerifyCodeResponse> {

    private static final long serialVersionUID = -2890722413406377318L;

    public VerifyCodeRequest(String code, String countryIso, Language language, Context context) {
        super(context, language);

        addQueryParams("code", code);
        if (countryIso != null) {
            addQueryParams("country_code", countryIso);
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_verify_code;
    }

    @Override
    public VerifyCodeResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new VerifyCodeResponse(this, httpResponse, networkException);
    }
}

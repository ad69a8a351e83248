/*
 * Builds a call for the session user's data: the constructor passes only the context and language
 * to the base request, and buildResponse hands the HTTP response or network exception to
 * GetUserDataResponse, whose handler reads the user element.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Requests the data of the user of the current session.
 */
public class GetUserDataRequest extends APIRequest<GetUserDataResponse> {

    private static final long serialVersionUID = 2207893003370935384L;

    public GetUserDataRequest(Context context, Language language) {
        super(context, language);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_get_user_data;
    }

    @Override
    public GetUserDataResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GetUserDataResponse(this, httpResponse, networkException);
    }
}

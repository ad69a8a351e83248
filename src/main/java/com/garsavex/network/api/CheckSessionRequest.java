/*
 * Builds a call that checks the current session. It adds no query parameters, and the server
 * method name comes from a string resource. buildResponse wraps the HTTP result in a
 * CheckSessionResponse, which reads only the status.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Checks whether the current session (cookie) is still valid.
 */
public class CheckSessionRequest extends APIRequest<CheckSessionResponse> {

    private static final long serialVersionUID = -4370212478212283530L;

    public CheckSessionRequest(Context context, Language language) {
        super(context, language);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_check_session;
    }

    @Override
    public CheckSessionResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new CheckSessionResponse(this, httpResponse, networkException);
    }
}

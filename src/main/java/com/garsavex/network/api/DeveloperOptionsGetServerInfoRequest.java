/*
 * Builds a call to the server-info API method: the base request gets only the context and
 * language, the method name comes from a string resource, and buildResponse hands the HTTP
 * response or network exception to DeveloperOptionsGetServerInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Requests information about the API server (branch, startup time, latest commits, push
 * notification templates) for the developer options.
 */
public class DeveloperOptionsGetServerInfoRequest extends APIRequest<DeveloperOptionsGetServerInfoResponse> {

    private static final long serialVersionUID = -7717937404557386302L;

    public DeveloperOptionsGetServerInfoRequest(Context context, Language language) {
        // No query parameters of its own are added.
        super(context, language);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options_get_server_info;
    }

    @Override
    public DeveloperOptionsGetServerInfoResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new DeveloperOptionsGetServerInfoResponse(this, httpResponse, networkException);
    }
}

/*
 * Requests the title and description of one content source within a guide. It sends the source id
 * and the guide id as query parameters and parses the reply as a GetContentSourceInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetContentSourceInfoRequest extends APIRequest<GetContentSourceInfoResponse> {

    public GetContentSourceInfoRequest(int contentSourceId, int guideId, Context context, Language language) {
        super(context, language);

        // Both ids are always sent; zero or negative values are passed through unchecked.
        addQueryParams("content_source_id", contentSourceId);
        addQueryParams("guide_id", guideId);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_content_source_info;
    }

    @Override
    public GetContentSourceInfoResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GetContentSourceInfoResponse(this, httpResponse, networkException);
    }
}

package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Downloads the SQLite database of the facilities ("near me now") of a guide. The server answers
 * 404 when the guide has none.
 */
public class GetNearMeNowRequest extends APIRequest<GetNearMeNowResponse> {

    private static final long serialVersionUID = 7707931553062707186L;

    public GetNearMeNowRequest(Context context, Language language, int guideId) {
        super(context, language, String.valueOf(guideId));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_near_me_now;
    }

    @Override
    public GetNearMeNowResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GetNearMeNowResponse(this, httpResponse, networkException);
    }
}

/*
 * Builds the API call that links an earlier mobile sale to a user. The constructor puts the guide,
 * sale and user ids into the query parameters, and getMethodNameResourceId names the server method
 * through a string resource. buildResponse then wraps the HTTP result in a LinkMobileSaleResponse.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.api.APIRequest;

import org.apache.http.HttpResponse;

/**
 * Links a mobile sale of a guide, made while signed out, to the signed-in user.
 */
public class LinkMobileSaleRequest extends APIRequest<LinkMobileSaleResponse> {

    private static final long serialVersionUID = 2731664120578035518L;

    public LinkMobileSaleRequest(int guideId, long mobileSaleId, long userId, Context context, Language language) {
        super(context, language);

        addQueryParams("guide_id", guideId);
        addQueryParams("mobile_sale_id", mobileSaleId);
        addQueryParams("user_id", userId);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_link_mobile_sale;
    }

    @Override
    public LinkMobileSaleResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        // The network exception is handed on with the HTTP response, so the response object
        // carries the outcome of a failed call too.
        return new LinkMobileSaleResponse(this, httpResponse, networkException);
    }
}

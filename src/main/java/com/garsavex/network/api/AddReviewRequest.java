/*
 * Builds the call that posts a review. The constructor sends the location id and the review text
 * as query parameters, and the server method name comes from a string resource. buildResponse
 * wraps the HTTP result in an AddReviewResponse, which reads the new review's id.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Adds a review of a location, written by the signed-in user.
 */
public class AddReviewRequest extends APIRequest<AddReviewResponse> {

    private static final long serialVersionUID = 4406245460711718385L;

    public AddReviewRequest(Context context, Language language, int locationId, String text) {
        super(context, language);

        addQueryParams("location_id", locationId);
        addQueryParams("text", text);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_add_review;
    }

    @Override
    public AddReviewResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new AddReviewResponse(this, httpResponse, networkException);
    }
}

/*
 * Builds the image-info call for one location: the location id goes to the base request as a
 * string, so 42 becomes "42", and buildResponse wraps the outcome in a GetImageInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import org.apache.http.HttpResponse;

/**
 * Requests the copyright information of the main image of a location.
 */
public class GetImageInfoRequest extends APIRequest<GetImageInfoResponse> {

    private static final long serialVersionUID = -1000530986498616313L;

    public GetImageInfoRequest(int locationId, Context context) {
        super(context, String.valueOf(locationId));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_image_info;
    }

    @Override
    public GetImageInfoResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GetImageInfoResponse(this, httpResponse, networkException);
    }
}

/*
 * Builds the API request for the offline map blueprint of one location and wraps its HTTP result
 * in a SkobblerMapBlueprintResponse for XML parsing.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Requests the files that make up the offline map of a location. Callers add map_provider_id and
 * map_version.
 */
public class SkobblerMapBlueprintRequest extends APIRequest<SkobblerMapBlueprintResponse> {

    private static final long serialVersionUID = -1398651734640467052L;

    public SkobblerMapBlueprintRequest(Context context, Language language, int locationId) {
        // The location id becomes the request's object id as text, for example 42 becomes "42".
        super(context, language, String.valueOf(locationId));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_skobbler_map_blueprint;
    }

    @Override
    public SkobblerMapBlueprintResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new SkobblerMapBlueprintResponse(this, httpResponse, networkException);
    }
}

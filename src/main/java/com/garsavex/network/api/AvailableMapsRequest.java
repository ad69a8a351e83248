/*
 * Builds the call that lists offline maps for one location. Unlike the other requests here, the
 * location id goes to the superclass constructor as a third, string argument rather than through
 * addQueryParams. buildResponse hands the HTTP result to AvailableMapsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Requests the offline maps available for a location. Callers add map_provider_id and
 * map_version.
 */
public class AvailableMapsRequest extends APIRequest<AvailableMapsResponse> {

    private static final long serialVersionUID = 8209434735211540467L;

    public AvailableMapsRequest(Context context, Language language, int locationId) {
        super(context, language, String.valueOf(locationId));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_available_maps;
    }

    @Override
    public AvailableMapsResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new AvailableMapsResponse(this, httpResponse, networkException);
    }
}

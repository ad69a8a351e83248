/*
 * Builds the flight-offer call: the constructor always sends the location id and adds coordinates
 * and currency only when they are given, and buildResponse hands the result to
 * GetFlightBookingInfoResponse for parsing.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Requests the flight offer to a destination, from the device's location when known, with prices
 * in the given currency.
 */
public class GetFlightBookingInfoRequest extends APIRequest<GetFlightBookingInfoResponse> {

    private static final long serialVersionUID = 1257367071787463839L;

    public GetFlightBookingInfoRequest(int locationId, Location location, String currency, Context context, Language language) {
        super(context, language);

        addQueryParams("location_id", locationId);
        // Latitude and longitude are sent together or not at all, so with a null location the
        // server gets only the destination.
        if (location != null) {
            addQueryParams("latitude", location.getLatitude());
            addQueryParams("longitude", location.getLongitude());
        }
        // A null currency leaves the parameter out rather than sending an empty value.
        if (currency != null) {
            addQueryParams("currency", currency);
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_flight_booking_info;
    }

    @Override
    public GetFlightBookingInfoResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GetFlightBookingInfoResponse(this, httpResponse, networkException);
    }
}

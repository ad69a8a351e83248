// Stand-in for Play services' fused location (gms location, not served): Play services are not there (GoogleApiClient reports API_UNAVAILABLE), so there is no fix and no update; the app falls back to android.location.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public class LocationServices {

    /** Play services' status code for a call made through a client that is not connected. */
    private static final int API_NOT_CONNECTED = 17;

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return null;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            return PendingResults.immediatePendingResult(new Status(API_NOT_CONNECTED));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            return PendingResults.immediatePendingResult(new Status(API_NOT_CONNECTED));
        }
    };

    private LocationServices() {
    }
}

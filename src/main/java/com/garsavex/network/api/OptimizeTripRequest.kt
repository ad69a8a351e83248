/*
 * Builds the trip-service request that optimizes one day of a trip, sending the day's id and a
 * coarse transport mode; replies are wrapped in OptimizeTripResponse.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.map.provider.MapProvider
import com.garsavex.models.Language
import java.util.UUID
import org.apache.http.HttpResponse

class OptimizeTripRequest(daySeparatorId: UUID, transportType: MapProvider.TransportType, context: Context, language: Language) : APIRequest<OptimizeTripResponse>(context, language) {
    init {
        // The UUID goes out in its standard hyphenated string form.
        this.addQueryParams("day", daySeparatorId.toString())
        this.addQueryParams("transport_type", transportTypeToString(transportType))
    }

    /**
     * The when is exhaustive over the enum, so a new TransportType value fails compilation here
     * until mapped; route variants collapse, e.g. CAR_FASTEST and CAR_SHORTEST both send "car".
     */
    private fun transportTypeToString(transportType: MapProvider.TransportType) = when (transportType) {
        MapProvider.TransportType.CAR_SHORTEST, MapProvider.TransportType.CAR_FASTEST, MapProvider.TransportType.CAR_EFFICIENT -> "car"
        MapProvider.TransportType.BICYCLE_SHORTEST, MapProvider.TransportType.BICYCLE_FASTEST, MapProvider.TransportType.BICYCLE_QUIETEST -> "bicycle"
        MapProvider.TransportType.PEDESTRIAN -> "pedestrian"
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_tripcloud_optimize_trip

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): OptimizeTripResponse {
        // A null httpResponse (network failure) is passed on; the response class accepts null.
        return OptimizeTripResponse(this, httpResponse, exception)
    }
}

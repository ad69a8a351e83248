/*
 * Builds the request that reverts the optimization of one trip day, identified only by the day
 * separator's id; unlike OptimizeTripRequest it sends no transport type.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import java.util.UUID
import org.apache.http.HttpResponse

class UndoTripOptimizationRequest(daySeparatorId: UUID, context: Context, language: Language) : APIRequest<UndoTripOptimizationResponse>(context, language) {
    init {
        // Same "day" parameter name and UUID string form as the optimize request, so both calls
        // address the same day.
        this.addQueryParams("day", daySeparatorId.toString())
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_tripcloud_optimize_trip_undo

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): UndoTripOptimizationResponse {
        // A null httpResponse (network failure) is passed on; the response accepts null.
        return UndoTripOptimizationResponse(this, httpResponse, exception)
    }
}

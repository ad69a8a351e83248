/*
 * API request that sends a source hash and a partner id as query parameters and wraps the reply in
 * a TransferMobileSalesResponse.
 */
package com.garsavex.network

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.api.APIRequest
import org.apache.http.HttpResponse

class TransferMobileSalesRequest(
    context: Context,
    language: Language,
    fromUaHash: String,
    fromPartnerId: Int
) : APIRequest<TransferMobileSalesResponse>(context, language) {

    /**
     * Both parameters are added during construction, so every instance carries them.
     */
    init {
        addQueryParams("from_ua_hash", fromUaHash)
        addQueryParams("from_partner_id", fromPartnerId)
    }

    /**
     * The endpoint method name is read from a string resource.
     */
    override fun getMethodNameResourceId(): Int = R.string.network_api_tripcloud_transfer_mobile_sales

    /**
     * Passes the HTTP reply or the exception, either of which may be null, into the XML response.
     */
    override fun buildResponse(response: HttpResponse?, exception: Exception?) =
        TransferMobileSalesResponse(request = this, response = response, exception = exception)
}

/*
 * Builds the user-management request for the email-change email, carrying the new address as the
 * "new_email" parameter; the reply is wrapped in SendEmailChangeEmailResponse.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import org.apache.http.HttpResponse

class SendEmailChangeEmailRequest(email: String, language: Language, context: Context) : APIRequest<SendEmailChangeEmailResponse>(context, language) {
    init {
        this.addQueryParams("new_email", email)
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_user_mgmt_send_email_change_email

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): SendEmailChangeEmailResponse {
        // Both httpResponse and exception are nullable and passed through unchanged.
        return SendEmailChangeEmailResponse(this, httpResponse, exception)
    }
}

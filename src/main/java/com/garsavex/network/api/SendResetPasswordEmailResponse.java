package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of sending the password reset e-mail; nothing beyond the status is read.
 */
public class SendResetPasswordEmailResponse extends XMLResponse {

    protected SendResetPasswordEmailResponse(SendResetPasswordEmailRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

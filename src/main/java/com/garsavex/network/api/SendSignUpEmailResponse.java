package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of sending the sign-up e-mail (err_code 1010 invalid, 1011 already registered, with a user_message).
 */
public class SendSignUpEmailResponse extends XMLResponse {

    protected SendSignUpEmailResponse(SendSignUpEmailRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

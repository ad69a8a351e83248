package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of a sign-out; nothing beyond the status is read.
 */
public class SignOutResponse extends XMLResponse {

    protected SignOutResponse(SignOutRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of a session check; err_code 1001 means the session is no longer valid.
 */
public class CheckSessionResponse extends XMLResponse {

    protected CheckSessionResponse(CheckSessionRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

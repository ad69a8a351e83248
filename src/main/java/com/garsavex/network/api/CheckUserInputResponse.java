package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of the check of a user name and password, with a user_message on failure.
 */
public class CheckUserInputResponse extends XMLResponse {

    protected CheckUserInputResponse(CheckUserInputRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

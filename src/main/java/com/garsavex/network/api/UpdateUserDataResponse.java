package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of a user data update (err_code 1004 invalid new password, 1013 wrong old password).
 */
public class UpdateUserDataResponse extends XMLResponse {

    protected UpdateUserDataResponse(UpdateUserDataRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

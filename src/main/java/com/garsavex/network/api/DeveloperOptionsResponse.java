package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status and message of a developer action; nothing beyond the status is read.
 */
public class DeveloperOptionsResponse extends XMLResponse {

    protected DeveloperOptionsResponse(DeveloperOptionsRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

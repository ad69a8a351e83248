package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of a device deactivation; nothing beyond the status is read.
 */
public class DeactivateDeviceResponse extends XMLResponse {

    protected DeactivateDeviceResponse(DeactivateDeviceRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

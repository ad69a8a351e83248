package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of reporting an upsell intent; nothing beyond the status is read.
 */
public class SetUpsellIntentResponse extends XMLResponse {

    protected SetUpsellIntentResponse(SetUpsellIntentRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

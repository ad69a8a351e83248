package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Status of sending content feedback, with a user_message to show.
 */
public class ContentFeedbackResponse extends XMLResponse {

    protected ContentFeedbackResponse(ContentFeedbackRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // Only the status of the response element is read.
        return new SAXContentHandler() {
        };
    }
}

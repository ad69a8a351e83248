/*
 * Reads the id of a newly stored review. The handler from newContentHandler checks each start
 * element, and for the one named by ELEMENT_RESPONSE it parses the review_id attribute into the
 * field that getReviewId returns.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The id of the stored review, an attribute of the response element.
 */
public class AddReviewResponse extends XMLResponse {

    private int mReviewId;

    protected AddReviewResponse(AddReviewRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if (ELEMENT_RESPONSE.equals(localName)) {
                    // 0 is the fallback passed to parseInt. It is also the field's value when no
                    // response element is parsed, so 0 means that no id was read.
                    mReviewId = parseInt(atts.getValue("review_id"), 0);
                }
            }
        };
    }

    public int getReviewId() {
        return mReviewId;
    }
}

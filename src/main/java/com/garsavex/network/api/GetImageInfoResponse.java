/*
 * Reads the author attribute from the response element during SAX parsing and exposes it through
 * getAuthor.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The author of an image, read from the attributes of the response element.
 */
public class GetImageInfoResponse extends XMLResponse {

    private String mAuthor;

    protected GetImageInfoResponse(GetImageInfoRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if (ELEMENT_RESPONSE.equals(localName)) {
                    // A missing author attribute leaves mAuthor null, and other elements are
                    // ignored, so getAuthor returns null until the response element has been
                    // parsed.
                    mAuthor = atts.getValue("author");
                }
            }
        };
    }

    public String getAuthor() {
        return mAuthor;
    }
}

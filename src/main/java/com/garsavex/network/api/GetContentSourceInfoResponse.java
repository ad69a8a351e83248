/*
 * Reads a content source's title and description from the attributes of the root response element,
 * using a SAX handler that writes into this object's fields. Both getters return "" until parsing
 * has run. Any other element is ignored.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetContentSourceInfoResponse extends XMLResponse {

    /**
     * Stays "" if the body is never parsed.
     */
    private String title = "";
    private String description = "";

    protected GetContentSourceInfoResponse(APIRequest<? extends APIResponse> request,
                                             HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                switch (localName) {
                    default:
                        break;

                    case "response":
                        // parseString is inherited from the handler base and reads the named
                        // attribute.
                        description = parseString("description", atts);
                        title = parseString("title", atts);
                        break;
                }
            }
        };
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}

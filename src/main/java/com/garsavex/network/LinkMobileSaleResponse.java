/*
 * Parses the server's answer to a link call. The SAX handler from newContentHandler looks only at
 * the element named "response" and copies its sale id, linked user id and email into the fields
 * that the getters return. When no such element is parsed, the ids keep their default of 0 and the
 * email stays null.
 */
package com.garsavex.network;

import com.garsavex.network.api.XMLResponse;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The linked sale and its user, read from the attributes of the response element.
 */
public class LinkMobileSaleResponse extends XMLResponse {

    private long mMobileSaleId;
    private long mLinkedUserId;
    private String mLinkedUserEmail;

    LinkMobileSaleResponse(LinkMobileSaleRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // The match is on localName, so the parser must report local names; every other
                // element is ignored.
                if ("response".equals(localName)) {
                    // The 0 passed as the second argument is the fallback for parseLong, so 0 also
                    // stands in for an absent id.
                    mMobileSaleId = parseLong(atts.getValue("mobile_sale_id"), 0);
                    mLinkedUserId = parseLong(atts.getValue("linked_user_id"), 0);
                    // SAX Attributes.getValue returns null for an absent attribute, so callers of
                    // getLinkedUserEmail must allow null.
                    mLinkedUserEmail = atts.getValue("linked_user_email");
                }
            }
        };
    }

    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }
}

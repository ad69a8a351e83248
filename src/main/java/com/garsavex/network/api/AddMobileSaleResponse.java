/*
 * Parses the answer to an add-sale call. The SAX handler made by newContentHandler waits for the
 * element named by ELEMENT_RESPONSE and copies its mobile_sale_id, linked_user_id and
 * linked_user_email attributes into fields that the getters return. Until such an element is
 * parsed, both ids stay 0 and the email stays null.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The recorded sale and the user it is linked to, read from the attributes of the response
 * element.
 */
public class AddMobileSaleResponse extends XMLResponse {

    private long mMobileSaleId;
    private long mLinkedUserId;
    private String mLinkedUserEmail;

    protected AddMobileSaleResponse(AddMobileSaleRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if (ELEMENT_RESPONSE.equals(localName)) {
                    // 0 is the fallback passed to parseLong, so an absent or unreadable id reads
                    // as 0.
                    mMobileSaleId = parseLong(atts.getValue("mobile_sale_id"), 0);
                    mLinkedUserId = parseLong(atts.getValue("linked_user_id"), 0);
                    // Null when the attribute is absent, following SAX Attributes.getValue.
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

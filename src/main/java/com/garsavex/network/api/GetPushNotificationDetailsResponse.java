package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Details of a push notification: its type (1 web page, 2 package deal, 3 text or deep link) and
 * its URL, both attributes of the response element.
 */
public class GetPushNotificationDetailsResponse extends XMLResponse {

    private int mTypeId;
    private String mUrl;

    protected GetPushNotificationDetailsResponse(GetPushNotificationDetailsRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if (ELEMENT_RESPONSE.equals(localName)) {
                    mTypeId = parseInt(atts.getValue("type_id"), 0);
                    mUrl = atts.getValue("url");
                }
            }
        };
    }

    public int getTypeId() {
        return mTypeId;
    }

    public String getUrl() {
        return mUrl;
    }
}

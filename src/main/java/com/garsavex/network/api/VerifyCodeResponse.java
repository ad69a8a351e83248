/*
 * Fills the user id, user name and password hint from the attributes of the root response element
 * while parse() runs. The base handler has already read the status attributes by then. Until that
 * element is read, or when the request failed, the getters return 0 and null.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The user a verified code belongs to, read from the attributes of the response element.
 */
public class VerifyCodeResponse extends XMLResponse {

    private long mUserId;
    private String mUserName;
    private String mPasswordHint;

    protected VerifyCodeResponse(VerifyCodeRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // The base handler passes the qualified name when no local name is set, so this
                // match works either way.
                if (ELEMENT_RESPONSE.equals(localName)) {
                    // A missing or non-numeric user_id, such as "abc", gives 0.
                    mUserId = parseLong(atts.getValue("user_id"), 0);
                    mUserName = atts.getValue("user_name");
                    mPasswordHint = atts.getValue("password_hint");
                }
            }
        };
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPasswordHint() {
        return mPasswordHint;
    }
}

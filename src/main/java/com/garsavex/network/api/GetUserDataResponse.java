/*
 * Parses the session user's data: the SAX handler turns the user element's attributes into a
 * UserData through its builder, and getUserData returns that result once parsing is done.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserData;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the user of the session from
 * {@code <user username email has_password password_hint profile_picture_url/>}.
 */
public class GetUserDataResponse extends XMLResponse {

    private UserData mUserData;

    protected GetUserDataResponse(GetUserDataRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // Only the user element is read; if it appears more than once, the last one wins,
                // because each occurrence replaces mUserData.
                if ("user".equals(localName)) {
                    // Missing string attributes are passed on as null; has_password counts as true
                    // only for the value 1, so "1" gives true while "0" or a missing value gives
                    // false.
                    mUserData = new UserData.Builder()
                            .setUsername(atts.getValue("username"))
                            .setEmail(atts.getValue("email"))
                            .setHasPassword(parseInt(atts.getValue("has_password"), 0) == 1)
                            .setPasswordHint(atts.getValue("password_hint"))
                            .setProfilePictureUrl(atts.getValue("profile_picture_url"))
                            .build();
                }
            }
        };
    }

    /**
     * @return the user's data, or null when the response held none.
     */
    public UserData getUserData() {
        return mUserData;
    }
}

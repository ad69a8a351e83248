/*
 * Wraps the create-coupon result: the SAX handler builds a CreateCouponModel when it meets the
 * response element, and getModel hands it out once parsing is done.
 */
package com.garsavex.network.api;

import com.garsavex.models.CreateCouponModel;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The created coupon; a coupon is created when the response element is read.
 */
public class CreateCouponResponse extends XMLResponse {

    private CreateCouponModel mModel;

    protected CreateCouponResponse(CreateCouponRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if (ELEMENT_RESPONSE.equals(localName)) {
                    // No attributes are read here, so the model only marks that a response element
                    // was seen; getModel stays null until parsing reaches that element.
                    mModel = new CreateCouponModel();
                }
            }
        };
    }

    public CreateCouponModel getModel() {
        return mModel;
    }
}

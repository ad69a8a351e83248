package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A valid coupon, read from the attributes of the response element. A coupon that is never
 * redeemed gives a discount (the discounted product id) rather than the item for free. Without a
 * valid coupon the server answers with status FAIL.
 */
public class CouponResponse extends XMLResponse {

    private int mCouponId;
    private String mDiscountProductId;
    private boolean mNeverRedeem;
    private String mCode;
    private String mCampaignParameters;

    protected CouponResponse(CouponRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if (ELEMENT_RESPONSE.equals(localName)) {
                    mCouponId = parseInt(atts.getValue("coupon_id"), 0);
                    mDiscountProductId = atts.getValue("discount_product_id");
                    mNeverRedeem = parseInt(atts.getValue("never_redeem"), 0) == 1;
                    mCode = atts.getValue("code");
                    mCampaignParameters = atts.getValue("campaign_parameters");
                }
            }
        };
    }

    public int getCouponId() {
        return mCouponId;
    }

    public String getDiscountProductId() {
        return mDiscountProductId;
    }

    public boolean isNeverRedeem() {
        return mNeverRedeem;
    }

    public String getCode() {
        return mCode;
    }

    public String getCampaignParameters() {
        return mCampaignParameters;
    }
}

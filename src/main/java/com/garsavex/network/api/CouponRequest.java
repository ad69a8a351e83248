package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Checks for a valid coupon (HAS_VALID) or redeems a coupon code (REDEEM) for a guide or, with
 * guide id 0, for the package with the given product id.
 */
public class CouponRequest extends APIRequest<CouponResponse> {

    private static final long serialVersionUID = 6616574437271617325L;

    public enum CouponRequestType {
        HAS_VALID("has_valid"), REDEEM("redeem");

        private final String mValue;

        CouponRequestType(String value) {
            mValue = value;
        }
    }

    private final CouponRequestType mType;
    private final String mInAppProductId;
    private final String mCode;

    /**
     * @param guideId      the guide, or 0 for a package.
     * @param inAppProductId the product, may be null for a guide.
     * @param code         the coupon code, or null to look for any coupon of the user or device.
     */
    public CouponRequest(Context context, Language language, CouponRequestType type, int guideId, String inAppProductId, String code) {
        super(context, language);
        mType = type;
        mInAppProductId = inAppProductId;
        mCode = code;

        addQueryParams("type", type.mValue);
        addQueryParams("guide_id", guideId);
        if (inAppProductId != null) {
            addQueryParams("product_id", inAppProductId);
        }
        if (code != null) {
            addQueryParams("code", code);
        }
    }

    public CouponRequestType getType() {
        return mType;
    }

    public String getInAppProductId() {
        return mInAppProductId;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_coupon;
    }

    @Override
    public CouponResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new CouponResponse(this, httpResponse, networkException);
    }
}

/*
 * Builds the create-coupon API call: the constructor adds the location id and the lowercased
 * acquisition type as query parameters, the method name comes from a string resource, and
 * buildResponse wraps the HTTP result or network exception in a CreateCouponResponse for parsing.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import java.util.Locale;

import org.apache.http.HttpResponse;

/**
 * Asks the server to create a coupon for a guide, for the given way of acquiring it.
 */
public class CreateCouponRequest extends APIRequest<CreateCouponResponse> {

    private static final long serialVersionUID = -6907414453470766270L;

    public enum AcquisitionType {
        PURCHASE
    }

    public CreateCouponRequest(Context context, Language language, int locationId, AcquisitionType acquisitionType) {
        super(context, language);

        addQueryParams("location_id", locationId);
        // Locale.US keeps the lowercasing independent of the device locale, so PURCHASE is always
        // sent as purchase.
        addQueryParams("acquisition_type", acquisitionType.name().toLowerCase(Locale.US));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_create_coupon;
    }

    @Override
    public CreateCouponResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new CreateCouponResponse(this, httpResponse, networkException);
    }
}

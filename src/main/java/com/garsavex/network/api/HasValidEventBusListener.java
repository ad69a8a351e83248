/*
 * Bridges a coupon check to the event bus: onStart, onCancel and onError do nothing, and each call
 * to onFinish posts one HasValidCompletedEvent carrying the request's product id.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;

import de.greenrobot.event.EventBus;

/**
 * Posts the outcome of a HAS_VALID {@link CouponRequest} as a {@link HasValidCompletedEvent}.
 */
public class HasValidEventBusListener implements ConnectionListener<CouponResponse> {

    @Override
    public void onStart(Request<CouponResponse> request) {
    }

    @Override
    public void onCancel(Request<CouponResponse> request) {
    }

    @Override
    public void onError(Request<CouponResponse> request, Exception exception) {
        // onFinish follows and posts the event.
    }

    @Override
    public void onFinish(Request<CouponResponse> request, CouponResponse response) {
        // A discount is reported only for a successful response with the never-redeem flag and a
        // non-empty discount product id; a null response, a failed status or a free-item coupon
        // all post null.
        final boolean isDiscount = response != null && response.isApiStatusOK() && response.isNeverRedeem()
                && !TextUtils.isEmpty(response.getDiscountProductId());
        EventBus.getDefault().post(new HasValidCompletedEvent(((CouponRequest) request).getInAppProductId(),
                isDiscount ? response.getDiscountProductId() : null));
    }
}

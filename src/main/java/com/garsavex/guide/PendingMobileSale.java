/*
 * Copies every field of a sale request at construction and adds the time of the copy. Instances
 * are serializable, so they can be written to file and later read back to build the request again
 * with the same request id.
 */
package com.garsavex.guide;

import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.api.AddMobileSaleRequest;

import java.io.Serializable;
import java.util.UUID;

/**
 * A snapshot of an {@link AddMobileSaleRequest} that could not be delivered to the server. It is
 * stored on file and sent again later with the same request id.
 */
public final class PendingMobileSale implements Serializable {

    /**
     * Changing this value makes files written earlier fail to deserialize.
     */
    private static final long serialVersionUID = -2214763840154405787L;

    /**
     * Kept so the resent request carries the same id as the first attempt.
     */
    private final UUID mRequestId;
    /**
     * Taken from the device clock when the snapshot is made, not from the request, so it marks
     * when the sale was stored.
     */
    private final long mCreatedMilliseconds;
    private final int mLocationId;
    private final int mContentPartnerProductId;
    private final long mUserId;
    /**
     * Boxed type, so a null from the request is kept as null rather than turned into 0.
     */
    private final Double mLatitude;
    private final Double mLongitude;
    private final String mInAppPurchaseId;
    private final int mCouponId;
    private final int mDiscountCouponId;
    private final long mVoucherId;
    private final boolean mIsBillable;
    private final boolean mIsUpgrade;
    private final MobilePurchaseType mMobilePurchaseType;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final float mPricePoint;
    private final String mCurrency;

    /**
     * Each getter of the request is copied into the matching field; a field added to the request
     * is lost on resend unless it is copied here too.
     */
    public PendingMobileSale(final AddMobileSaleRequest request) {
        mRequestId = request.getRequestId();
        mCreatedMilliseconds = System.currentTimeMillis();
        mLocationId = request.getLocationId();
        mContentPartnerProductId = request.getContentPartnerProductId();
        mUserId = request.getUserId();
        mLatitude = request.getLatitude();
        mLongitude = request.getLongitude();
        mInAppPurchaseId = request.getInAppPurchaseId();
        mCouponId = request.getCouponId();
        mDiscountCouponId = request.getDiscountCouponId();
        mVoucherId = request.getVoucherId();
        mIsBillable = request.getIsBillable();
        mIsUpgrade = request.getIsUpgrade();
        mMobilePurchaseType = request.getMobilePurchaseType();
        mOrderId = request.getOrderId();
        mPurchaseToken = request.getPurchaseToken();
        mPricePoint = request.getPricePoint();
        mCurrency = request.getCurrency();
    }

    public UUID getRequestId() {
        return mRequestId;
    }

    public long getCreatedMilliseconds() {
        return mCreatedMilliseconds;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    public long getUserId() {
        return mUserId;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getInAppPurchaseId() {
        return mInAppPurchaseId;
    }

    public int getCouponId() {
        return mCouponId;
    }

    public int getDiscountCouponId() {
        return mDiscountCouponId;
    }

    public long getVoucherId() {
        return mVoucherId;
    }

    public boolean getIsBillable() {
        return mIsBillable;
    }

    public boolean getIsUpgrade() {
        return mIsUpgrade;
    }

    public MobilePurchaseType getMobilePurchaseType() {
        return mMobilePurchaseType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public float getPricePoint() {
        return mPricePoint;
    }

    public String getCurrency() {
        return mCurrency;
    }
}

/*
 * Builds the API call that records a sale. Each chained setter stores its value in a field and
 * adds the matching query parameter at once, and the getters read the fields back so the same
 * values can be kept for a retry. A new request gets a random UUID as its request id. The
 * PendingMobileSale constructor reuses the stored id and replays every setter, so the resend
 * carries the first attempt's id. Null object values are skipped by putQueryParam, while primitive
 * values are passed on whenever their setter runs.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.guide.PendingMobileSale;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;

import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;

/**
 * Records the acquisition of a guide or package (free preview, coupon or store purchase). The
 * values are set through the chained setters; the getters let a failed sale be kept as a
 * {@link PendingMobileSale} and sent again later with the same request id.
 */
public class AddMobileSaleRequest extends APIRequest<AddMobileSaleResponse> {

    private static final long serialVersionUID = -3527845810917632120L;

    /**
     * Set only from the constructors, through setRequestId.
     */
    private UUID mRequestId;
    private int mLocationId;
    private int mContentPartnerProductId;
    private long mUserId;
    /**
     * Boxed so that null can mean an unknown position, in which case no coordinate parameters are
     * added.
     */
    private Double mLatitude;
    private Double mLongitude;
    private String mInAppPurchaseId;
    private int mCouponId;
    private int mDiscountCouponId;
    private long mVoucherId;
    private boolean mIsBillable;
    private boolean mIsUpgrade;
    private MobilePurchaseType mMobilePurchaseType;
    private String mOrderId;
    private String mPurchaseToken;
    private float mPricePoint;
    private String mCurrency;

    public AddMobileSaleRequest(Context context, Language language) {
        super(context, language);
        // A fresh UUID for each new sale attempt.
        setRequestId(UUID.randomUUID());
    }

    /**
     * Sends a pending sale again, with its original request id.
     */
    public AddMobileSaleRequest(Context context, Language language, PendingMobileSale pendingMobileSale) {
        super(context, language);
        // Reuses the stored id instead of drawing a new UUID.
        setRequestId(pendingMobileSale.getRequestId());
        // Each setter returns this, which allows the chain. The stored coordinates go straight to
        // setCoordinates, which skips nulls.
        setLocationId(pendingMobileSale.getLocationId())
                .setContentPartnerProductId(pendingMobileSale.getContentPartnerProductId())
                .setUserId(pendingMobileSale.getUserId())
                .setCoordinates(pendingMobileSale.getLatitude(), pendingMobileSale.getLongitude())
                .setInAppPurchaseId(pendingMobileSale.getInAppPurchaseId())
                .setCouponId(pendingMobileSale.getCouponId())
                .setDiscountCouponId(pendingMobileSale.getDiscountCouponId())
                .setVoucherId(pendingMobileSale.getVoucherId())
                .setIsBillable(pendingMobileSale.getIsBillable())
                .setIsUpgrade(pendingMobileSale.getIsUpgrade())
                .setMobilePurchaseType(pendingMobileSale.getMobilePurchaseType())
                .setOrderId(pendingMobileSale.getOrderId())
                .setPurchaseToken(pendingMobileSale.getPurchaseToken())
                .setPricePoint(pendingMobileSale.getPricePoint())
                .setCurrency(pendingMobileSale.getCurrency());
    }

    /**
     * Adds the parameter unless the value is null.
     */
    private void putQueryParam(String key, Object value) {
        // The only null filter in this class; setters for primitives call addQueryParams directly.
        if (value != null) {
            addQueryParams(key, value);
        }
    }

    private void setRequestId(UUID requestId) {
        mRequestId = requestId;
        putQueryParam("request_id", requestId);
    }

    public AddMobileSaleRequest setLocationId(int locationId) {
        mLocationId = locationId;
        // A primitive cannot be null, so a value of 0 is passed on as a parameter rather than left
        // out.
        addQueryParams("location_id", locationId);
        return this;
    }

    public AddMobileSaleRequest setContentPartnerProductId(int contentPartnerProductId) {
        mContentPartnerProductId = contentPartnerProductId;
        addQueryParams("content_partner_product_id", contentPartnerProductId);
        return this;
    }

    public AddMobileSaleRequest setUserId(long userId) {
        mUserId = userId;
        addQueryParams("user_id", userId);
        return this;
    }

    /**
     * @param location the estimated location of the device, or null.
     */
    public AddMobileSaleRequest setLocation(Location location) {
        // A null location leaves the request unchanged; otherwise the double values are autoboxed
        // for setCoordinates.
        return location == null ? this : setCoordinates(location.getLatitude(), location.getLongitude());
    }

    /**
     * Private, so outside code sets the position only through setLocation.
     */
    private AddMobileSaleRequest setCoordinates(Double latitude, Double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        // Each coordinate is checked on its own, so a null latitude does not stop a given
        // longitude from being added.
        putQueryParam("latitude", latitude);
        putQueryParam("longitude", longitude);
        return this;
    }

    public AddMobileSaleRequest setInAppPurchaseId(String inAppPurchaseId) {
        mInAppPurchaseId = inAppPurchaseId;
        putQueryParam("iapp_id", inAppPurchaseId);
        return this;
    }

    public AddMobileSaleRequest setCouponId(int couponId) {
        mCouponId = couponId;
        addQueryParams("coupon_id", couponId);
        return this;
    }

    public AddMobileSaleRequest setDiscountCouponId(int discountCouponId) {
        mDiscountCouponId = discountCouponId;
        addQueryParams("discount_coupon_id", discountCouponId);
        return this;
    }

    public AddMobileSaleRequest setVoucherId(long voucherId) {
        mVoucherId = voucherId;
        addQueryParams("voucher_id", voucherId);
        return this;
    }

    public AddMobileSaleRequest setIsBillable(boolean isBillable) {
        mIsBillable = isBillable;
        // Booleans are sent as 1 or 0; for example, true gives is_billable=1.
        addQueryParams("is_billable", isBillable ? 1 : 0);
        return this;
    }

    public AddMobileSaleRequest setIsUpgrade(boolean isUpgrade) {
        mIsUpgrade = isUpgrade;
        addQueryParams("is_upgrade", isUpgrade ? 1 : 0);
        return this;
    }

    /**
     * Sent as the lower-case constant name, for example "preview".
     */
    public AddMobileSaleRequest setMobilePurchaseType(MobilePurchaseType mobilePurchaseType) {
        mMobilePurchaseType = mobilePurchaseType;
        // Example: the constant PREVIEW is sent as "preview". Locale.US keeps the lower-casing
        // independent of the device locale, for instance where "I" would not map to "i". A null
        // type adds nothing.
        putQueryParam("mobile_purchase_type", mobilePurchaseType == null ? null : mobilePurchaseType.name().toLowerCase(Locale.US));
        return this;
    }

    public AddMobileSaleRequest setOrderId(String orderId) {
        mOrderId = orderId;
        putQueryParam("order_id", orderId);
        return this;
    }

    public AddMobileSaleRequest setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        putQueryParam("purchase_token", purchaseToken);
        return this;
    }

    public AddMobileSaleRequest setPricePoint(float pricePoint) {
        mPricePoint = pricePoint;
        addQueryParams("price_point", pricePoint);
        return this;
    }

    public AddMobileSaleRequest setCurrency(String currency) {
        mCurrency = currency;
        putQueryParam("currency", currency);
        return this;
    }

    /**
     * The getters return the fields exactly as set: null for unset object values, and 0 or false
     * for unset primitives.
     */
    public UUID getRequestId() {
        return mRequestId;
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

    /**
     * @return the latitude of the device, or null when unknown.
     */
    public Double getLatitude() {
        return mLatitude;
    }

    /**
     * @return the longitude of the device, or null when unknown.
     */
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

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_add_mobile_sale;
    }

    @Override
    public AddMobileSaleResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        // Hands the request itself to the response together with the HTTP result and any network
        // exception.
        return new AddMobileSaleResponse(this, httpResponse, networkException);
    }
}

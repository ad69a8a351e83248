/*
 * Carries one purchasable package of guides as a mutable bean that callers fill through setters.
 * The server's listing supplies the ids, titles, type, price, currency, coupon and discount text,
 * and the store later supplies the formatted price and the product code. Copies come from the
 * static clone helper. isPromotedPackageDeal decides promotion from the discount text alone.
 */
package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;

import java.io.Serializable;

/**
 * A package of guides offered for purchase, as listed by the server. The formatted price and the
 * market product code are filled in from the store.
 */
public class PackageDeal implements Serializable, Cloneable, PurchasableItem {

    private static final long serialVersionUID = 5103512437614286373L;

    private int mCouponId;
    private String mDiscountText;
    private String mProductButtonTitle;
    private String mProductSubtitle;
    private String mProductTitle;
    private String mProductDescription;
    private String mInAppId;
    private String mMarketProductCode;
    /**
     * Text for showing the price; mPrice and mCurrency hold the numeric amount separately.
     */
    private String mFormattedPrice;
    private int mContentPartnerProductId;
    private Language mLanguage;
    private String mCommonName;
    private int mUsesPerClient;
    private long mCoverMediaId;
    private String mCoverMediaAuthor;
    /**
     * Package kind taken from the listing's type id; it is separate from mPurchaseType, which is
     * set on its own through setPurchaseType.
     */
    private PackageType mType;
    /**
     * A plain double amount, which stays 0 until setPrice is called.
     */
    private double mPrice;
    private String mCurrency;
    private ProductDescription mDescription;
    private MobilePurchaseType mPurchaseType;

    public PackageDeal() {
    }

    /**
     * Returns a shallow copy, or null when cloning is not supported.
     */
    public static PackageDeal clone(PackageDeal packageDeal) {
        try {
            // Object.clone copies each field as it is, so the copy shares mLanguage, mDescription
            // and the other references with the original. Replacing a field on the copy through a
            // setter leaves the original unchanged, but any change made inside a shared object
            // such as mDescription shows in both.
            return (PackageDeal) packageDeal.clone();
        } catch (CloneNotSupportedException e) {
            // On failure the stack trace is printed and null is returned, so callers must handle a
            // null copy.
            e.printStackTrace();
            return null;
        }
    }

    public int getCouponId() {
        return mCouponId;
    }

    public void setCouponId(int couponId) {
        mCouponId = couponId;
    }

    public String getDiscountText() {
        return mDiscountText;
    }

    public void setDiscountText(String discountText) {
        mDiscountText = discountText;
    }

    public void setProductButtonTitle(String productButtonTitle) {
        mProductButtonTitle = productButtonTitle;
    }

    public void setProductSubtitle(String productSubtitle) {
        mProductSubtitle = productSubtitle;
    }

    public String getProductTitle() {
        return mProductTitle;
    }

    public void setProductTitle(String productTitle) {
        mProductTitle = productTitle;
    }

    /**
     * Returns the same field as getProductTitle, so setProductTitle changes both results.
     */
    public String getTitle() {
        return mProductTitle;
    }

    public void setProductDescription(String productDescription) {
        mProductDescription = productDescription;
    }

    /**
     * Backed by mInAppId, which is set through setInAppId.
     */
    public String getInAppProductId() {
        return mInAppId;
    }

    public void setInAppId(String inAppId) {
        mInAppId = inAppId;
    }

    public String getMarketProductCode() {
        return mMarketProductCode;
    }

    public void setMarketProductCode(String marketProductCode) {
        mMarketProductCode = marketProductCode;
    }

    public String getFormattedPrice() {
        return mFormattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        mFormattedPrice = formattedPrice;
    }

    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    public void setContentPartnerProductId(int contentPartnerProductId) {
        mContentPartnerProductId = contentPartnerProductId;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public String getCommonName() {
        return mCommonName;
    }

    public void setCommonName(String commonName) {
        mCommonName = commonName;
    }

    public int getUsesPerClient() {
        return mUsesPerClient;
    }

    public void setUsesPerClient(int usesPerClient) {
        mUsesPerClient = usesPerClient;
    }

    public long getCoverMediaId() {
        return mCoverMediaId;
    }

    public void setCoverMediaId(long coverMediaId) {
        mCoverMediaId = coverMediaId;
    }

    public String getCoverMediaAuthor() {
        return mCoverMediaAuthor;
    }

    public void setCoverMediaAuthor(String coverMediaAuthor) {
        mCoverMediaAuthor = coverMediaAuthor;
    }

    public PackageType getType() {
        return mType;
    }

    public void setType(PackageType type) {
        mType = type;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public ProductDescription getDescription() {
        return mDescription;
    }

    public void setDescription(ProductDescription description) {
        mDescription = description;
    }

    public MobilePurchaseType getPurchaseType() {
        return mPurchaseType;
    }

    public void setPurchaseType(MobilePurchaseType purchaseType) {
        mPurchaseType = purchaseType;
    }

    /**
     * A deal the server lists with a discount text is promoted.
     */
    public boolean isPromotedPackageDeal() {
        // A null or empty discount text means the deal is not promoted. "" gives false, while any
        // non-empty text, even a single space, gives true.
        return mDiscountText != null && !mDiscountText.isEmpty();
    }

    @Override
    public String toString() {
        // Prints only the coupon id, in-app id, title and type; prices, texts and store fields are
        // left out.
        return "PackageDeal{" +
                "mCouponId=" + mCouponId +
                ", mInAppId='" + mInAppId + '\'' +
                ", mProductTitle='" + mProductTitle + '\'' +
                ", mType=" + mType +
                '}';
    }
}

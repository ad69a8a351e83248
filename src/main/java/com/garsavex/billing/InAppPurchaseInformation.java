/*
 * Holds one in-app product's store details and, once bought, its purchase record. The constructor
 * fills the product id, title, description and formatted price string. Order id, purchase token,
 * purchase date, numeric price, currency code and the newly-purchased flag start as null, 0.0 or
 * false and are filled later through setters. The static comparator sorts purchases by date. The
 * billing method is not stored; it is looked up from the application context on each call.
 */
package com.garsavex.billing;

import com.garsavex.AppState;
import com.garsavex.helpers.TwLog;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class InAppPurchaseInformation {

    /**
     * Sorts by purchase date, earliest first. Every compared instance must have its date set
     * first, because a null date makes Date.compareTo throw a NullPointerException.
     */
    public static final Comparator<InAppPurchaseInformation>
            IN_APP_PURCHASE_INFORMATION_DATE_COMPARATOR_ASCENDING = new Comparator<InAppPurchaseInformation>() {
        @Override
        public int compare(InAppPurchaseInformation lhs, InAppPurchaseInformation rhs) {
            return lhs.getPurchaseDate().compareTo(rhs.getPurchaseDate());
        }
    };
    private static final String TO_STRING_FORMAT = "%s:%s";
    private boolean mIsNewlyPurchased;
    private String mInAppProductId;
    private String mTitle;
    private String mDescription;
    private String mPrice;
    private String mOrderId;
    private String mPurchaseToken;
    private Date mPurchaseDate;
    private double mUnformattedPrice;
    private String mCurrencyCode;

    /**
     * A generic "no-purchase" instance of this class.
     *
     * @return An Instance with no purchase information.
     */
    public static InAppPurchaseInformation getNoPurchaseInstance() {
        // All four constructor fields are null here, so callers can tell this instance apart by
        // its null product id.
        return new InAppPurchaseInformation(null, null, null, null);
    }

    /**
     * Creates InAppPurchaseInformation object with basic info
     *
     * @param inAppId InAppID on the relevant platform
     */
    public InAppPurchaseInformation(String inAppId, String title,
                                    String description, String price) {
        mInAppProductId = inAppId;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getInAppProductId() {
        return mInAppProductId;
    }

    public void setInAppProductId(String mInAppId) {
        this.mInAppProductId = mInAppId;
    }

    public double getUnformattedPrice() {
        return mUnformattedPrice;
    }

    /**
     * Kept apart from the formatted mPrice string and stays 0.0 until set. The currency code is
     * set on its own through setCurrencyCode.
     */
    public void setUnformattedprice(double unformattedPrice) {
        this.mUnformattedPrice = unformattedPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.mCurrencyCode = currencyCode;
    }

    public boolean isNewlyPurchased() {
        return mIsNewlyPurchased;
    }

    public void setIsNewlyPurchased(boolean mIsNewlyPurchased) {
        this.mIsNewlyPurchased = mIsNewlyPurchased;
    }

    public String getOrderId() {
        // A missing id, null or empty, only logs a warning. The value is still returned unchanged,
        // so callers may receive null or an empty string.
        if (mOrderId == null || mOrderId.isEmpty()) {
            TwLog.w(this.getClass(), "USING EMPTY TRANSACTION ID FOR PURCHASE: " + mInAppProductId);
        }
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public void setPurchaseDate(Date date) {
        mPurchaseDate = date;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    @Override
    public String toString() {
        // Locale.US keeps the output the same on every device locale. For example, title "Gold"
        // and id "gold_1" give "Gold:gold_1", and a null field prints as "null".
        return String.format(Locale.US, TO_STRING_FORMAT, mTitle, mInAppProductId);
    }

    public BillingFactory.BillingMethod getBillingMethod() {
        // Depends only on the application context, not on any field of this instance.
        return BillingFactory.getBillingMethod(AppState.getInstance().getApplicationContext());
    }
}

package com.garsavex.guide;

import com.garsavex.models.Language;

import java.io.Serializable;

/**
 * A package deal sold to a user, as reported by the server's mobile sales. Serializable, as the
 * sales are cached on file.
 */
public final class PackageMobileSale implements Serializable {

    private static final long serialVersionUID = 6408356217702235415L;

    private final String mName;
    private final int mCouponId;
    private final long mMobileSaleId;
    private final Language mLanguage;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final String mNotification;
    private final int mUsesLeft;

    /**
     * @param couponId     the coupon id identifying the package deal
     * @param mobileSaleId the id of the mobile sale record
     * @param linkedUserId the user that bought the package
     * @param notification a message for the user about the package, may be null
     * @param usesLeft     the remaining guides the package unlocks, -1 if unknown
     */
    public PackageMobileSale(final String name,
                             final int couponId,
                             final long mobileSaleId,
                             final Language language,
                             final long linkedUserId,
                             final String linkedUserEmail,
                             final String notification,
                             final int usesLeft) {
        this.mName = name;
        this.mCouponId = couponId;
        this.mMobileSaleId = mobileSaleId;
        this.mLanguage = language;
        this.mLinkedUserId = linkedUserId;
        this.mLinkedUserEmail = linkedUserEmail;
        this.mNotification = notification;
        this.mUsesLeft = usesLeft;
    }

    public String getName() {
        return mName;
    }

    public int getCouponId() {
        return mCouponId;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public String getNotification() {
        return mNotification;
    }

    public int getUsesLeft() {
        return mUsesLeft;
    }

    @Override
    public String toString() {
        return "PackageMobileSale{" +
                "mName='" + mName + '\'' +
                ", mCouponId=" + mCouponId +
                ", mMobileSaleId=" + mMobileSaleId +
                ", mLanguage=" + mLanguage +
                ", mLinkedUserId=" + mLinkedUserId +
                ", mUsesLeft=" + mUsesLeft +
                '}';
    }
}

/*
 * Immutable record of one coupon package as held by one user, with its language, name,
 * notification text, remaining uses, PackageDeal and promoted flag. As in GuideDataModel, the
 * linked user id carries ownership: -1 means nobody has acquired the package, and isPurchased asks
 * whether it belongs to a given user. Equality and hashing rest on the coupon id plus the linked
 * user id.
 */
package com.garsavex.guide;

import androidx.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;

import java.util.List;

public class PackageDataModel {
    /**
     * Declared as int but compared with the long linked user id, so it widens to -1L in those
     * comparisons.
     */
    public static final int UNACQUIRED_PACKAGE_LINKED_USER_ID = -1;

    private final int mCouponId;
    @NonNull
    private final Language mLanguage;
    @NonNull
    private final String mName;
    private final long mLinkedUserId;
    @NonNull
    private final List<String> mLinkedUserEmails;
    @NonNull
    private final String mNotification;
    private final int mUsesLeft;
    @NonNull
    private final PackageDeal mPackageDeal;
    private final boolean mIsPromoted;

    public PackageDataModel(final int couponId,
                            @NonNull final Language language,
                            @NonNull final String name,
                            final long linkedUserId,
                            @NonNull final List<String> linkedUserEmails,
                            @NonNull final String notification,
                            final int usesLeft,
                            @NonNull final PackageDeal packageDeal,
                            final boolean isPromoted) {
        this.mCouponId = couponId;
        this.mLanguage = language;
        this.mName = name;
        this.mLinkedUserId = linkedUserId;
        this.mLinkedUserEmails = linkedUserEmails;
        this.mNotification = notification;
        this.mUsesLeft = usesLeft;
        this.mPackageDeal = packageDeal;
        this.mIsPromoted = isPromoted;
    }

    public int getCouponId() {
        return mCouponId;
    }

    @NonNull
    public Language getLanguage() {
        return mLanguage;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    @NonNull
    public List<String> getLinkedUserEmails() {
        return mLinkedUserEmails;
    }

    @NonNull
    public String getNotification() {
        return mNotification;
    }

    public int getUsesLeft() {
        return mUsesLeft;
    }

    @NonNull
    public PackageDeal getPackageDeal() {
        return mPackageDeal;
    }

    public boolean isPromoted() {
        return mIsPromoted;
    }

    /**
     * Any linked user id other than -1 counts, whichever user it is; unlike
     * GuideDataModel.isAcquired, this takes no user argument.
     */
    public boolean isAcquired() {
        return mLinkedUserId != UNACQUIRED_PACKAGE_LINKED_USER_ID;
    }

    /**
     * Exact match only; unlike GuideDataModel.isAccessible, there is no special case for 0.
     */
    public boolean isPurchased(final long userId) {
        return mLinkedUserId == userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;

        PackageDataModel that = (PackageDataModel) o;

        // Coupon id and linked user id alone decide equality, so the same coupon held by two users
        // gives two unequal models, while differing uses-left counts or notifications do not
        // matter.
        return this.mCouponId == that.mCouponId && this.mLinkedUserId == that.mLinkedUserId;

    }

    @Override
    public int hashCode() {
        // Mirrors equals: the long user id is folded to an int by XORing its upper and lower
        // halves before being mixed in with 31.
        int result = mCouponId;
        result = 31 * result + (int) (mLinkedUserId ^ (mLinkedUserId >>> 32));
        return result;
    }
}

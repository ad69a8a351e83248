/*
 * Wraps the package deals of one user and answers lookups through two maps built elsewhere, one
 * keyed by coupon id and one by product SKU. The list is copied into an unmodifiable list, while
 * the maps and the promoted package are kept as passed. Purchase checks look up the package and
 * ask it whether the given user bought it.
 */
package com.garsavex.guide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable view over the package deals of a user, with lookups by coupon id and by product SKU.
 */
public final class DefaultPackageList implements PackageList {

    private final long mUserId;
    @NonNull
    private final List<PackageDataModel> mPackages;
    @Nullable
    private final PackageDataModel mPromotedPackage;
    @NonNull
    private final Map<Integer, PackageDataModel> mCouponIdToPackageMap;
    @NonNull
    private final Map<String, PackageDataModel> mProductIdToPackageMap;

    public DefaultPackageList(final long userId,
                              @NonNull final List<PackageDataModel> packages,
                              @Nullable final PackageDataModel promotedPackage,
                              @NonNull final Map<Integer, PackageDataModel> couponIdToPackageMap,
                              @NonNull final Map<String, PackageDataModel> productIdToPackageMap) {
        this.mUserId = userId;
        // Copying first means later changes to the caller's list do not show through the
        // unmodifiable view.
        this.mPackages = Collections.unmodifiableList(new ArrayList<PackageDataModel>(packages));
        this.mPromotedPackage = promotedPackage;
        // Stored as passed, not copied; lookups read whatever the map holds.
        this.mCouponIdToPackageMap = couponIdToPackageMap;
        this.mProductIdToPackageMap = productIdToPackageMap;
    }

    @NonNull
    @Override
    public List<PackageDataModel> getPackages() {
        return mPackages;
    }

    @Nullable
    @Override
    public PackageDataModel getPackageDataModel(final int couponId) {
        return mCouponIdToPackageMap.get(couponId);
    }

    @Override
    public boolean isKnownPackage(final int couponId) {
        return mCouponIdToPackageMap.containsKey(couponId);
    }

    @Override
    public boolean isPurchased(final int couponId, final long userId) {
        // A coupon id missing from the map yields null, so the check answers false rather than
        // throwing.
        PackageDataModel packageDataModel = mCouponIdToPackageMap.get(couponId);
        return (packageDataModel != null && packageDataModel.isPurchased(userId));
    }

    @Override
    public boolean isPurchased(final String productId, final long userId) {
        // Same rule by SKU: an unknown product id gives false.
        PackageDataModel packageDataModel = mProductIdToPackageMap.get(productId);
        return (packageDataModel != null && packageDataModel.isPurchased(userId));
    }

    @Override
    public String toString() {
        // The maps are left out, as their packages already appear in mPackages.
        return "DefaultPackageList{" +
                "mUserId=" + mUserId +
                ", mPackages=" + mPackages +
                ", mPromotedPackage=" + mPromotedPackage +
                '}';
    }
}

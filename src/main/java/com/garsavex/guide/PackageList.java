package com.garsavex.guide;

import java.util.List;

/**
 * The package deals known to the app for one user, with lookups by coupon id and by product SKU.
 */
public interface PackageList {

    List<PackageDataModel> getPackages();

    PackageDataModel getPackageDataModel(int couponId);

    boolean isKnownPackage(int couponId);

    boolean isPurchased(int couponId, long userId);

    boolean isPurchased(String productId, long userId);
}

/*
 * Empty package list: no packages, every check false and the lookup null.
 */
package com.garsavex.guide;

import java.util.Collections;
import java.util.List;

/**
 * An empty {@link PackageList}: no packages, and every check is false.
 */
final class NullPackageList implements PackageList {

    @Override
    public List<PackageDataModel> getPackages() {
        return Collections.emptyList();
    }

    @Override
    public PackageDataModel getPackageDataModel(final int couponId) {
        // Always null, so callers must check the result.
        return null;
    }

    @Override
    public boolean isKnownPackage(final int couponId) {
        return false;
    }

    @Override
    public boolean isPurchased(final int couponId, final long userId) {
        return false;
    }

    @Override
    public boolean isPurchased(final String productId, final long userId) {
        return false;
    }
}

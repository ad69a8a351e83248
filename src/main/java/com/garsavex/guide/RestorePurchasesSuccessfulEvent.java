/*
 * Carries the guide and package purchases restored from the store to the event's subscribers.
 */
package com.garsavex.guide;

import java.util.List;

/**
 * Posted when the store purchases were restored; the lists may be empty.
 */
public class RestorePurchasesSuccessfulEvent {

    private final List<GuideRestoredPurchase> mGuideRestoredPurchases;
    private final List<PackageRestoredPurchase> mPackageRestoredPurchases;

    public RestorePurchasesSuccessfulEvent(final List<GuideRestoredPurchase> guideRestoredPurchases,
                                           final List<PackageRestoredPurchase> packageRestoredPurchases) {
        // Both lists are kept as passed, not copied, so subscribers see the caller's lists.
        this.mGuideRestoredPurchases = guideRestoredPurchases;
        this.mPackageRestoredPurchases = packageRestoredPurchases;
    }

    public List<GuideRestoredPurchase> getGuideRestoredPurchases() {
        return mGuideRestoredPurchases;
    }

    public List<PackageRestoredPurchase> getPackageRestoredPurchases() {
        return mPackageRestoredPurchases;
    }
}

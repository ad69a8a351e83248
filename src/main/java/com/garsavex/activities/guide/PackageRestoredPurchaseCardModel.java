/*
 * Adapts a restored package purchase to the card type of the restored purchases list.
 * getPurchaseDate passes the purchase's own date through, and the purchase itself stays reachable
 * for whoever handles the card.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.PackageRestoredPurchase;

import java.util.Date;

/**
 * A restored package purchase.
 */
public class PackageRestoredPurchaseCardModel implements RestoredPurchaseCardModel {

    private final PackageRestoredPurchase mPackageRestoredPurchase;

    public PackageRestoredPurchaseCardModel(PackageRestoredPurchase packageRestoredPurchase) {
        mPackageRestoredPurchase = packageRestoredPurchase;
    }

    public PackageRestoredPurchase getPackageRestoredPurchase() {
        return mPackageRestoredPurchase;
    }

    @Override
    public Date getPurchaseDate() {
        return mPackageRestoredPurchase.getPurchaseDate();
    }
}

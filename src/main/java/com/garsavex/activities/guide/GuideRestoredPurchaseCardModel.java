/*
 * Adapts a restored guide purchase to the card type of the restored purchases list, passing the
 * purchase's own date through and keeping the purchase itself reachable for whoever handles the
 * card.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideRestoredPurchase;

import java.util.Date;

/**
 * A restored guide purchase.
 */
public class GuideRestoredPurchaseCardModel implements RestoredPurchaseCardModel {

    private final GuideRestoredPurchase mGuideRestoredPurchase;

    public GuideRestoredPurchaseCardModel(GuideRestoredPurchase guideRestoredPurchase) {
        mGuideRestoredPurchase = guideRestoredPurchase;
    }

    public GuideRestoredPurchase getGuideRestoredPurchase() {
        return mGuideRestoredPurchase;
    }

    @Override
    public Date getPurchaseDate() {
        return mGuideRestoredPurchase.getPurchaseDate();
    }
}

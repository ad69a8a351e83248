package com.garsavex.helpers;

import com.garsavex.activities.guide.RestoredPurchaseCardModel;

import java.util.Date;

/**
 * Orders restored purchase cards by the date of the purchase.
 */
public class RestoredPurchaseCardModelDateExtractor implements DatePropertyExtractor<RestoredPurchaseCardModel> {

    @Override
    public Date extract(RestoredPurchaseCardModel cardModel) {
        return cardModel.getPurchaseDate();
    }
}

package com.garsavex.activities.guide;

import java.util.Date;

/**
 * A card of the restored purchases list (RestorePurchasesListAdapter).
 */
public interface RestoredPurchaseCardModel {

    /**
     * @return when the purchase was made, or null for cards that show no purchase
     */
    Date getPurchaseDate();
}

package com.garsavex.billing;

import java.io.Serializable;

/**
 * An item that can be bought in the store: a guide or a package deal. It travels in intents
 * and bundles.
 */
public interface PurchasableItem extends Serializable {

    /**
     * @return the store SKU of the item
     */
    String getInAppProductId();

    String getTitle();

    String getCommonName();

    /**
     * @return the store price, formatted for display, or null if not known yet
     */
    String getFormattedPrice();

    String getDiscountText();
}

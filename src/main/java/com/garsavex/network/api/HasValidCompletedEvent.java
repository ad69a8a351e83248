package com.garsavex.network.api;

/**
 * Posted when a HAS_VALID coupon check finished. The discount product id is null unless a
 * discount coupon was found for the product.
 */
public class HasValidCompletedEvent {

    public final String productId;
    public final String discountProductId;

    public HasValidCompletedEvent(String productId, String discountProductId) {
        this.productId = productId;
        this.discountProductId = discountProductId;
    }
}

package com.garsavex.billing;

/**
 * Posted when an item was bought and recorded, so that screens showing restricted content of it
 * can lift the restriction.
 */
public class ItemPurchasedEvent {

    private final String mInAppProductId;
    private final Class<?> mType;

    public ItemPurchasedEvent(final PurchasableItem item) {
        this.mInAppProductId = item.getInAppProductId();
        this.mType = item.getClass();
    }

    public String getInAppProductId() {
        return mInAppProductId;
    }

    /**
     * @return the class of the purchased item
     */
    public Class<?> getType() {
        return mType;
    }

    public boolean isForItem(final PurchasableItem item) {
        return item != null && mInAppProductId != null && mInAppProductId.equals(item.getInAppProductId());
    }
}

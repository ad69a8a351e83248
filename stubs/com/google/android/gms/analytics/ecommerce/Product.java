// Stand-in for the Google Analytics v4 e-commerce product (Play services analytics, not served): keeps what is set, for the app's log lines.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {

    private final Map<String, Object> mFields = new LinkedHashMap<>();

    public Product() {
    }

    public Product setName(String name) {
        mFields.put("name", name);
        return this;
    }

    public Product setPrice(double price) {
        mFields.put("price", price);
        return this;
    }

    public Product setVariant(String variant) {
        mFields.put("variant", variant);
        return this;
    }

    public Product setCouponCode(String couponCode) {
        mFields.put("coupon", couponCode);
        return this;
    }

    public Product setCategory(String category) {
        mFields.put("category", category);
        return this;
    }

    public Product setQuantity(int quantity) {
        mFields.put("quantity", quantity);
        return this;
    }

    @Override
    public String toString() {
        return mFields.toString();
    }
}

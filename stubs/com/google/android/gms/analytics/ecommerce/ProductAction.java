// Stand-in for the Google Analytics v4 e-commerce product action (Play services analytics, not served): keeps what is set, for the app's log lines.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, Object> mFields = new LinkedHashMap<>();

    public ProductAction(String action) {
        mFields.put("action", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        mFields.put("id", transactionId);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        mFields.put("revenue", revenue);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        mFields.put("affiliation", affiliation);
        return this;
    }

    public ProductAction setProductActionList(String productActionList) {
        mFields.put("list", productActionList);
        return this;
    }

    @Override
    public String toString() {
        return mFields.toString();
    }
}

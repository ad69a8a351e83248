package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Sends the store purchases of this device so the server can restore the matching guides and
 * packages. The three lists are comma-separated and aligned by position.
 */
public class RestorePurchasesRequest extends APIRequest<RestorePurchasesResponse> {

    private static final long serialVersionUID = -1962838564302785911L;

    /**
     * @param storeOnly true to only record the store purchases, without restoring earlier sales of
     *                  the user.
     */
    public RestorePurchasesRequest(List<InAppPurchaseInformation> inAppPurchaseInformationList, boolean storeOnly,
                                   Language language, Context context) {
        super(context, language);

        final List<String> inAppProductIds = new ArrayList<>();
        final List<String> orderIds = new ArrayList<>();
        final List<String> purchaseTokens = new ArrayList<>();
        for (InAppPurchaseInformation information : inAppPurchaseInformationList) {
            inAppProductIds.add(information.getInAppProductId());
            orderIds.add(information.getOrderId());
            purchaseTokens.add(information.getPurchaseToken());
        }

        addQueryParams("store_only", storeOnly ? 1 : 0);
        addQueryParams("iapp_ids", StringUtils.join(inAppProductIds, ','));
        addQueryParams("order_ids", StringUtils.join(orderIds, ','));
        addQueryParams("purchase_tokens", StringUtils.join(purchaseTokens, ','));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_restore_purchases;
    }

    @Override
    public RestorePurchasesResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new RestorePurchasesResponse(this, httpResponse, networkException);
    }
}

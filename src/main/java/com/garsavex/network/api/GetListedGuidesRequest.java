/*
 * Builds the request for the listed guides of this market. It always sends the market id and the
 * device hash. It adds the upsell partner id and the carrier id and name only when those values
 * exist. The reply is built with this request's language.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.Pair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetListedGuidesRequest extends APIRequest<GetListedGuidesResponse> {

    private static final long serialVersionUID = -244355018420353943L;

    public GetListedGuidesRequest(Context context, Language language) {
        super(context, language);

        // The market id is read from an integer resource, so it changes with build configuration.
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));

        final String upSellPartnerId = ApiManager.getInstance().getApiUpSellPartnerId();
        // Empty or null ids are left out rather than sent as a blank parameter.
        if (!TextUtils.isEmpty(upSellPartnerId)) {
            addQueryParams("upsell_partner_id", upSellPartnerId);
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // The id and the name are checked separately, so either one can be sent without the other.
        final Pair<String, String> operatorIdAndNamePair = deviceInfo.newMostCompleteOperatorIdAndNamePair();

        if (operatorIdAndNamePair.first != null) {
            addQueryParams("carrier_id", operatorIdAndNamePair.first);
        }
        if (operatorIdAndNamePair.second != null) {
            addQueryParams("carrier_name", operatorIdAndNamePair.second);
        }
        addQueryParams("ua_hash", deviceInfo.getUaHash());
    }

    @Override
    public GetListedGuidesResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        // The language is handed over so that parsed guides carry the language they were requested
        // in.
        return new GetListedGuidesResponse(getLanguage(), this, httpResponse, networkException);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_search_guides;
    }

}

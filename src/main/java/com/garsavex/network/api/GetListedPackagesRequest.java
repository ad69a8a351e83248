/*
 * Builds the package-listing call: the constructor sends the market id from an integer resource
 * plus the carrier id and name when known, and buildResponse hands the result to
 * GetListedPackagesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.Pair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Requests the package deals offered in this market.
 */
public class GetListedPackagesRequest extends APIRequest<GetListedPackagesResponse> {

    private static final long serialVersionUID = -6024725346101863318L;

    public GetListedPackagesRequest(Context context, Language language) {
        super(context, language);

        // The market id comes from an integer resource, not from the device or the caller.
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));

        // Carrier id and name are each sent only when known.
        final Pair<String, String> operatorIdAndNamePair = DeviceInfo.getInstance().newMostCompleteOperatorIdAndNamePair();
        // The two halves of the pair are checked separately, so a known id with an unknown name
        // sends only carrier_id.
        if (operatorIdAndNamePair.first != null) {
            addQueryParams("carrier_id", operatorIdAndNamePair.first);
        }
        if (operatorIdAndNamePair.second != null) {
            addQueryParams("carrier_name", operatorIdAndNamePair.second);
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_search_packages;
    }

    @Override
    public GetListedPackagesResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GetListedPackagesResponse(this, httpResponse, networkException);
    }
}

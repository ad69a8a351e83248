package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;

import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Requests the mobile sales of the session user plus the given sales, changed since the given
 * server timestamp (0 for all).
 */
public class GetMobileSalesRequest extends APIRequest<GetMobileSalesResponse> {

    private static final long serialVersionUID = 3348190514338187461L;

    public GetMobileSalesRequest(List<Long> mobileSaleIds, long lastTimestampSeconds, Context context, Language language) {
        super(context, language);

        // Comma-separated, for example "12,13".
        addQueryParams("mobile_sale_ids", StringUtils.join(mobileSaleIds, ','));
        addQueryParams("timestamp", lastTimestampSeconds);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_mobile_sales;
    }

    @Override
    public GetMobileSalesResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GetMobileSalesResponse(this, httpResponse, networkException);
    }
}

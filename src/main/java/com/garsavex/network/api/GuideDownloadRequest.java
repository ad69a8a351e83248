package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.models.Guide;
import com.garsavex.services.download.Mode;

import org.apache.http.HttpResponse;

/**
 * Downloads the SQLite database of a guide in its language. The server decides from the user's
 * and device's sales which content (preview or full) the database holds.
 */
public class GuideDownloadRequest extends APIRequest<GuideDownloadResponse> {

    private static final long serialVersionUID = -2411460693569593263L;

    /**
     * @param user the signed-in user, or null.
     */
    public GuideDownloadRequest(Context context, Guide guide, Mode mode, User user) {
        super(context, guide.getLanguage(), String.valueOf(guide.getGuideId()));

        addQueryParams("mode", mode.name());
        addQueryParams("product_type", guide.getProductType().getId());
        addQueryParams("user_id", user != null ? user.getId() : 0);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_guide_download;
    }

    @Override
    public GuideDownloadResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new GuideDownloadResponse(this, httpResponse, networkException);
    }
}

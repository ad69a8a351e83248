/*
 * Builds a developer-options API call for one of a fixed set of actions. The action picks the URL
 * suffix passed to the base request. The constructor always adds the device hash, market id and
 * app identifier. The setters add the extra parameters some actions need. The reply is parsed as a
 * DeveloperOptionsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class DeveloperOptionsRequest extends APIRequest<DeveloperOptionsResponse> {

    private static final long serialVersionUID = 525227861383522901L;

    /**
     * Each constant carries the server's action name, which is used as a path segment.
     */
    public enum Action {
        SEND_PUSH_NOTIFICATION("send_push_notification"), RESET_DEVICE("reset_device"), SET_LAST_VISITED_SSC_ID(
                "set_last_visited_ssc_id"), UNLINK_MOBILE_SALES("unlink_mobile_sales");

        private String mValue;

        Action(String value) {
            mValue = value;
        }

        /**
         * Adds a trailing slash; for example RESET_DEVICE gives "reset_device/".
         */
        private String getUrlSuffix() {
            return mValue + "/";
        }
    }

    public DeveloperOptionsRequest(Context context, Language language, Action action) {
        // The suffix is the third constructor argument, so each action targets its own path under
        // the method URL.
        super(context, language, action.getUrlSuffix());

        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
    }

    /**
     * Name of a push notification id {@see push_notification_template.id}
     */
    public void setPushNotificationTemplate(String pushNotificationTemplateId) {
        // Only sent when called; the id is one of those listed by the server-info response.
        addQueryParams("push_notification_template", pushNotificationTemplateId);
    }

    public void setSscId(int sscId) {
        // Used together with SET_LAST_VISITED_SSC_ID.
        addQueryParams("ssc_id", sscId);
    }

    public void setUserId(long userId) {
        addQueryParams("user_id", userId);
    }

    @Override
    public DeveloperOptionsResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new DeveloperOptionsResponse(this, httpResponse, networkException);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options;
    }

}

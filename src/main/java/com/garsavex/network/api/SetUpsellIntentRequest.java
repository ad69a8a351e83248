/*
 * Builds the API call that reports a user's upsell intent. The constructor puts every value into
 * query parameters, buildResponse wraps the HTTP result, and the nested enum maps intent types to
 * and from the numeric ids sent over the wire. ServerConfigResponse decodes those ids with
 * valueOf(int).
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class SetUpsellIntentRequest extends AbstractDeviceInfoRequest<SetUpsellIntentResponse> {
    private static final long serialVersionUID = 2015442189180514164L;

    /**
     * @param upsellGuideId the upsell guide id
     */
    public SetUpsellIntentRequest(Context context, Language language, int upsellGuideId, IdentityProvider identityProvider, UpsellIntentType upsellIntentType) {
        super(context, language, null);
        addQueryParams("mobile_notification_platform_id", 3);
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
        addQueryParams("upsell_intent_location_id", upsellGuideId);
        // Sends the numeric id from getTypeId, not the enum name.
        addQueryParams("upsell_intent_type", upsellIntentType.getTypeId());
        // The provider parameter is optional and is added only when an identity provider is given.
        if(identityProvider != null) {
            addQueryParams("upsell_intent_provider", identityProvider.getUniqueProviderName());
        }
    }

    /**
     * @return The appropriate type of response, based on the type of request.
     */
    @Override
    public SetUpsellIntentResponse buildResponse(
            HttpResponse response, Exception exception) {
        return new SetUpsellIntentResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_set_upsell_intent;
    }

    /**
     * The ids 0 to 4 are the wire values; changing one changes what the server receives and how
     * ServerConfigResponse reads it back.
     */
    public enum UpsellIntentType{
        NONE(0),
        GUIDE_UPSELL(1),
        SIGN_IN(2),
        UNLIMITED_UPSELL(3),
        DECOY_PACKAGE_UPSELL(4),
        ;

        private final int mTypeId;
        private UpsellIntentType(int type) {
            mTypeId = type;
        }

        public int getTypeId() {
            return  mTypeId;
        }

        /**
         * Linear search over values(). An unknown id falls back to NONE instead of throwing, e.g.
         * 7 gives NONE.
         */
        public static UpsellIntentType valueOf(int typeId) {
            for(UpsellIntentType intentType : UpsellIntentType.values()) {
                if(intentType.mTypeId == typeId) {
                    return intentType;
                }
            }

            return UpsellIntentType.NONE;
        }
    }
}

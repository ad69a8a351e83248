/*
 * Adds a timestamp and carrier details to an API request on top of the parameters APIRequest
 * already sets, and sends the UA hash as both ua_hash and idfa.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.helpers.Pair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

/**
 * Abstract class for requests that send information about the device.
 *
 */
public abstract class AbstractDeviceInfoRequest<T extends APIResponse> extends APIRequest<T> {
    private static final long serialVersionUID = 9131808797655168539L;
    
    public AbstractDeviceInfoRequest(Context context, Language language, String objectId) {
        super(context, language, objectId);

        // Milliseconds since the epoch, taken when the request object is built, not when it is
        // sent.
        addQueryParams("timestamp", Long.toString(System.currentTimeMillis()));

        final DeviceInfo deviceInfo = DeviceInfo.getInstance();
        final Pair<String, String> operatorIdAndNamePair = deviceInfo.newMostCompleteOperatorIdAndNamePair();

        // Carrier id and name are each sent only when known, so either may be missing from the
        // query.
        if (operatorIdAndNamePair.first != null) {
            addQueryParams("carrier_id", operatorIdAndNamePair.first);
        }
        if (operatorIdAndNamePair.second != null) {
            addQueryParams("carrier_name"
                    , operatorIdAndNamePair.second);
        }

        addQueryParams("ua_hash", deviceInfo.getUaHash());

        addQueryParams("idfa", deviceInfo.getUaHash());
    }
}

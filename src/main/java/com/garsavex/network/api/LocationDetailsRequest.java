package com.garsavex.network.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;

import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Requests tours and affiliates for one location. The location id is also passed to the base
 * request as its string argument.
 */
public class LocationDetailsRequest extends APIRequest<LocationDetailsResponse> {

    private static final long serialVersionUID = -1668092833546640178L;

    private int mLocationId;

    public enum Flag {
        FORCE_HOTELS
    }

    /**
     * loads tours and affiliates for location with specified ID
     *
     * @param context    - context
     * @param language   - desired language of tour descriptions
     * @param locationId - location ID
     * @param tag        - request tour list coming from specified tag
     * @param flags      - set of flags that may be applied to location details request
     */
    public LocationDetailsRequest(@NonNull Context context, @NonNull Language language, int locationId,
                                  @Size(min = 1) String tag, @Size(min = 1) String chapterCommonName,
                                  @Nullable Set<Flag> flags) {
        super(context, language, String.valueOf(locationId));

        mLocationId = locationId;
        // A null or empty tag or chapter name is left out of the query, not sent empty.
        if (!TextUtils.isEmpty(tag)) {
            addQueryParams("tag", tag);
        }
        if (!TextUtils.isEmpty(chapterCommonName)) {
            addQueryParams("chapter_common_name", chapterCommonName);
        }
        if (flags != null && !flags.isEmpty()) {
            // Flags are joined with commas and lower-cased with Locale.US, so FORCE_HOTELS is sent
            // as "force_hotels" whatever the device locale.
            String flagsString = StringUtils.join(flags, ',').toLowerCase(Locale.US);
            addQueryParams("flags", flagsString);
        }
    }

    public int getLocationId() {
        return mLocationId;
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_location_details;
    }

    @Override
    public LocationDetailsResponse buildResponse(HttpResponse response, Exception error) {
        return new LocationDetailsResponse(this, response, error);
    }
}

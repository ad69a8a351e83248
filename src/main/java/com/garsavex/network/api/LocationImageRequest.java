package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import java.util.Date;

/**
 * Requests the main image of a location.
 */
public class LocationImageRequest extends ImageRequest {

    private static final long serialVersionUID = 4520170933761235839L;

    public LocationImageRequest(Context context, int locationId, ImageFormat format) {
        super(context, String.valueOf(locationId), format);
    }

    /**
     * Conditional request: the server answers 304 when the image has not changed since the given
     * time (ms since the epoch, e.g. the local file's last modification).
     */
    public LocationImageRequest(Context context, int locationId, ImageFormat format, long lastModified) {
        this(context, locationId, format);
        addIfModifiedSinceHeader(new Date(lastModified));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_location_image;
    }
}

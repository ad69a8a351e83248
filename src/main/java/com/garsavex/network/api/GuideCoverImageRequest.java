package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import java.util.Date;

/**
 * Requests the cover image of a guide.
 */
public class GuideCoverImageRequest extends ImageRequest {

    private static final long serialVersionUID = -5583427930146370327L;

    public GuideCoverImageRequest(Context context, int guideId, ImageFormat format) {
        super(context, String.valueOf(guideId), format);
    }

    /**
     * Conditional request: the server answers 304 when the cover has not changed since the given
     * time (ms since the epoch).
     */
    public GuideCoverImageRequest(Context context, int guideId, ImageFormat format, long lastModified) {
        this(context, guideId, format);
        addIfModifiedSinceHeader(new Date(lastModified));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_guide_cover_image;
    }
}

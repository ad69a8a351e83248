package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import org.apache.http.HttpResponse;

/**
 * Requests a media image by its id, in the given format. The built URL is also loaded directly by
 * the image loader.
 */
public class ImageRequest extends APIRequest<ImageResponse> {

    private static final long serialVersionUID = -3150611519312932786L;

    public ImageRequest(Context context, long mediaId, ImageFormat format) {
        this(context, String.valueOf(mediaId), format);
    }

    /**
     * @param format may be null, the format parameter is then left out and the server answers
     *               with the full image.
     */
    protected ImageRequest(Context context, String objectId, ImageFormat format) {
        super(context, objectId);

        if (format != null) {
            addQueryParams("format", format.toString());
        }
    }

    /**
     * Image bytes are already compressed.
     */
    @Override
    public boolean supportCompression() {
        return false;
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_image;
    }

    @Override
    public ImageResponse buildResponse(HttpResponse httpResponse, Exception exception) {
        return new ImageResponse(this, httpResponse, exception);
    }
}

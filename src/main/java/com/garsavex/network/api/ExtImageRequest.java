package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

/**
 * Requests an external image (given by its URL) through the server, resized to the given format.
 */
public class ExtImageRequest extends ImageRequest {

    private static final long serialVersionUID = 1804459317413623904L;

    public ExtImageRequest(Context context, String url, ImageFormat format) {
        super(context, (String) null, format);
        addQueryParams("url", url);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_ext_image;
    }
}

package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Raw image bytes. The body is not parsed; callers read it through getStream().
 */
public class ImageResponse extends APIResponse {

    protected ImageResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    public void parse() {
        // Intentionally not parsed here, the stream is left to the caller
    }
}

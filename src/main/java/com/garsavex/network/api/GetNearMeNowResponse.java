package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Raw facilities database. The body is not parsed; the caller writes getStream() to a file.
 */
public class GetNearMeNowResponse extends APIResponse {

    protected GetNearMeNowResponse(GetNearMeNowRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    public void parse() {
        // Intentionally not parsed here, the stream is left to the caller
    }
}

package com.garsavex.network.api;

import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

/**
 * Raw map file. The body is not parsed; the caller writes or extracts getStream().
 */
public class SkobblerMapComponentResponse extends Response {

    SkobblerMapComponentResponse(SkobblerMapComponentRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    public void parse() {
        // Intentionally not parsed here, the stream is left to the caller
    }
}

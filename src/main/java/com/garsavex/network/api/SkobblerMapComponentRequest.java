package com.garsavex.network.api;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

import com.garsavex.network.Request;

/**
 * Downloads one file of an offline map from the absolute URL given by the map blueprint.
 */
public class SkobblerMapComponentRequest extends Request<SkobblerMapComponentResponse> {

    private static final long serialVersionUID = -5089569047946407806L;

    public SkobblerMapComponentRequest(String url) throws MalformedURLException {
        super(url);
    }

    @Override
    public SkobblerMapComponentResponse buildResponse(HttpResponse response, Exception exception) {
        return new SkobblerMapComponentResponse(this, response, exception);
    }
}

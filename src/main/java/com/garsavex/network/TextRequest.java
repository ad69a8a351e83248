/*
 * Requests a URL and turns the HTTP reply, or the failure exception, into a TextResponse holding
 * the body as text.
 */
package com.garsavex.network;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

public class TextRequest extends Request<TextResponse> {

	public TextRequest(String url) throws MalformedURLException {
		super(url);
	}

	@Override
	public TextResponse buildResponse(HttpResponse response, Exception exception) {
		return new TextResponse(this, response, exception);
	}

}

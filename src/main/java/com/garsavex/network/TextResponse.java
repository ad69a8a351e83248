/*
 * Reads an HTTP reply body into one string as soon as the response is built; parse() does nothing,
 * so getText() is the only way to reach the content.
 */
package com.garsavex.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class TextResponse extends Response {
	private final String mText;

	<T extends Response> TextResponse(Request<T> request, HttpResponse response, Exception exception) {
		super(request, response, exception);

		// Without a body (failed request, 304) there is no text.
		final InputStream stream = getStream();
		if (stream == null) {
			mText = null;
			return;
		}

		// Uses the platform default charset. Lines are joined with a single newline and no
		// trailing one, so a body a\r\nb\n becomes a\nb, and an empty body gives an empty string
		// rather than null.
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		final StringBuilder sb = new StringBuilder();

		try {
			String line;
			int lines = 0;
			while ((line = br.readLine()) != null) {
				if (lines > 0) {
					sb.append("\n");
				}
				sb.append(line);
				++lines;
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}

		finally {
			try {
				br.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		mText = sb.toString();
	}

	@Override
	public void parse() {
		// Intentionally not parsed here
	}

	public String getText() {
		return mText;
	}
}

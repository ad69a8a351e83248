package com.garsavex.network;

import com.garsavex.helpers.TwLog;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Network response
 */
public abstract class Response {
    /*fields*/
    private Exception mException = null;
    private HttpResponse mHttpResponse = null;
    private Request<Response> mRequest;

    /*constructors*/
    protected <T extends Response> Response(Request<T> request, HttpResponse httpResponse, Exception exception) {
        this.mHttpResponse = httpResponse;
        this.mException = exception;
        // Unchecked cast; the request is only used for its cancellation flag and connection ID.
        this.mRequest = (Request<Response>) request;
    }


    /*begin methods*/

    /**
     * @return The length of the response content.
     */
    public long getContentLength(){
        // Returns 0 without a response or body. The entity reports a negative value when the length is
        // unknown.
        return (mHttpResponse == null || mHttpResponse.getEntity() == null ? 0 : (mHttpResponse.getEntity().getContentLength()));
    }

    /**
     * @return true if the request has failed - either an exception occurred or no response was received.
     */
    public boolean requestFailed(){
        // An HTTP error status such as 404 does not count as failed; only an exception or a
        // missing response does.
        return mException != null || mHttpResponse == null;
    }

    /**
     * @return true if the request was cancelled.
     */
    public boolean wasCancelled() {
        return mRequest.isCancelled();
    }

    /**
     * @return the exception object.
     */
    public Exception getException(){
        return mException;
    }

    /*abstract methods*/
    /**
     * Parses the content of the response.
     */
    public abstract void parse();

    /**
     * Setter to the exception field
     * @param exception the exception to set
     */
    public void setException(Exception exception) {
        this.mException = exception;
    }

    /**
     * @return the HttpResponse object.
     */
    public HttpResponse getHttpResponse(){
        return mHttpResponse;
    }

    /**
     * @return The HTTP status code of the response or 0 if there is no response.
     */
    public int getHttpStatusCode(){
        return (mHttpResponse == null || mHttpResponse.getStatusLine() == null ? 0 : mHttpResponse.getStatusLine().getStatusCode());
    }

    public boolean isHttpStatusOk(){
            // True only for exactly 200, so 204 or 304 give false.
            return mHttpResponse != null && mHttpResponse.getStatusLine() != null && mHttpResponse.getStatusLine().getStatusCode() == 200;
    }

    /**
     * Setter for the HTTPResponse field
     * @param httpResponse the httpResponse to set
     */
    public void setHttpResponse(HttpResponse httpResponse) {
        this.mHttpResponse = httpResponse;
    }

    protected int getConnectionId() {
        return mRequest.getConnectionId();
    }

    protected Request getRequest() {
        return mRequest;
    }

    protected void setRequest(Request<Response> request) {
        this.mRequest = request;
    }

    @Override
    public String toString() {
        return "Response{" +
                "httpStatusCode=" + ((mHttpResponse == null || mHttpResponse.getStatusLine() == null) ? null : mHttpResponse.getStatusLine().getStatusCode()) +
                ", mException=" + mException +
                '}';
    }

    /**
     * @return the content stream or NULL if failed.
     */
    public InputStream getStream() {
        final HttpResponse response = getHttpResponse();
        final HttpEntity   entity   = (response == null) ? null : response.getEntity();

        InputStream stream = null;

        if (response != null && entity != null) {
            try {
                stream = entity.getContent();

                // Check if content was gzipped - decompress if required.
                final Header contentEncoding = entity.getContentEncoding();

                // The encoding must equal "gzip" exactly, including case; any other value leaves
                // the stream undecoded.
                if (stream != null && contentEncoding != null && "gzip".equals(contentEncoding.getValue())) {
                    stream = new GZIPInputStream(stream);
                }
            } catch (final Exception e) {
                TwLog.e(getClass(), "", e);
                if (stream != null) {
                    try { stream.close(); } catch (final Exception ignored) { }
                }
                // Storing the error here makes requestFailed() return true afterwards.
                setException(e);
                stream = null;
            }
        } else {
            stream = null;
        }

        return stream;
    }
}

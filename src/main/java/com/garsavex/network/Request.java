package com.garsavex.network;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Network request
 */
public abstract class Request<T extends Response> implements Serializable{

    /*final fields*/
    private static final long serialVersionUID = -6801974325046807791L;
    /**
     * An English locale keeps day and month names in English whatever the device locale is.
     */
    public static final SimpleDateFormat HEADER_DATE_PATTERN_RFC1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    static {
        HEADER_DATE_PATTERN_RFC1123.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    public static final int DEFAULT_CONNECTION_ID = -1;
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String CONTENT_TYPE_APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String HEADER_X_FORWARDED_FOR      = "X-Forwarded-For";



    /*fields*/
    private URL mBaseUrl;

    private Map<String,String> mQueryParams = new HashMap<String, String>();
    private Map<String, String> mHeaderParams = new HashMap<String, String>();


    private volatile boolean cancelled = false;

    private int mConnectionId =  DEFAULT_CONNECTION_ID;
    private int retryCount = 0;

    /*constructor*/

    /**
     * Constructor
     * <p>
     * WARNING: DO NOT PASS "FTP" URL as it is not supported by this type of request!
     * </p>
     * 
     * @param url
     *            The URL to load.
     */
    protected Request(URL url)
    {
        // This is called from the constructor, before subclass fields are initialized, so
        // overrides must return a constant and must not depend on subclass state.
        String overrideProtocol = getOverrideProtocol();
        if (    (overrideProtocol != null)
             && !overrideProtocol.equals("http")
             && !overrideProtocol.equals("https")
             && !overrideProtocol.equals("ftp"))
        {
            throw new IllegalStateException("Invalid override protocol: " + overrideProtocol);
        }

        String protocol = url.getProtocol();
        try
        {
            if (overrideProtocol != null)
            {
                // Rebuilding from the host and file keeps the path and query but drops any
                // explicit port and the fragment of the given URL.
                mBaseUrl = new URL(overrideProtocol, url.getHost(), url.getFile());
            }
            else if (protocol == null || protocol.isEmpty())
            {
                mBaseUrl = new URL("http", url.getHost(), url.getFile());
            }
            else
            {
                mBaseUrl = url;
            }
        }
        catch (MalformedURLException e)
        {
            // The checked exception is wrapped, so callers only see an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid host!", e);
        }
    }

    protected Request(String host) throws MalformedURLException {
        this(new URL(host));
    }

    /*begin methods*/

    /**
     *  Cancel the connection.
     */
    public void cancel() {
        cancelled = true;
    }

    protected HttpUriRequest buildMethod() throws MalformedURLException {
        // Always a GET; subclasses override this method for other HTTP methods or bodies.
        HttpUriRequest method = new HttpGet(this.build());

        setHeaders(method);

        return method;
    }

    protected void setHeaders(HttpUriRequest method) {
        Set<Map.Entry<String, String>> entrySet = mHeaderParams.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            // Header names arrive here already trimmed and lower-cased by addHeader().
            method.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     *
     * @return The URL of the resource as string with query parameters as string.
     * @throws MalformedURLException
     */
    public String build() throws MalformedURLException {
        return build("");
    }


    /**
     * Builds the complete URL for this request.
     *
     * @param restOfUrl     Optional rest of the URL (to override resource path within the host).
     *                      May be NULL or empty string.
     *
     * @return the resulting URL.
     *
     * @throws MalformedURLException
     */
    protected  String build (String restOfUrl) throws MalformedURLException {
        StringBuilder sb = new StringBuilder(mBaseUrl.toString());

        if (TextUtils.isEmpty(restOfUrl)) {
            restOfUrl = "";
        }

        sb.append(restOfUrl);

        int i = 0;
        Set<Map.Entry<String, String>> entrySet = mQueryParams.entrySet();
        for(Map.Entry<String, String> entry : entrySet){
            sb.append(i++ == 0 ? '?' : '&');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Adds a header (trims both key and value).
     * @param key
     * @param value
     */
    public void addHeader(final String key, final String value) {
        // Lower-casing the key makes "Accept" and "accept" overwrite the same entry. A null key or
        // value throws NullPointerException.
        mHeaderParams.put(key.trim().toLowerCase(Locale.US), value.trim());
    }

    /**
     * Adds lastModifiedDate to the header map (trims both the key and value).
     * @param lastModified
     */
    public void addIfModifiedSinceHeader(final Date lastModified) {

        final String lastModifiedStr = HEADER_DATE_PATTERN_RFC1123.format(lastModified);
        addHeader(HEADER_IF_MODIFIED_SINCE, lastModifiedStr);
    }

    /**
     * Add the query params into the map
     * Uri encodes the value AFTER trimming it!!!
     * 
     * @param key
     *            The key of the query param.
     * @param value
     *            The value of the query param.
     */
    public void addQueryParams(final String key, final Object value)
    {
        // A null value becomes the text "null". Example: " a b " is trimmed to "a b" and encoded
        // to "a%20b". A repeated key replaces the earlier value.
        mQueryParams.put(key.trim().toLowerCase(Locale.US), Uri.encode(String.valueOf(value).trim()));
    }

    /**
     * @return the query params Map
     */
    public Map<String, String> getQueryParams() {
        return mQueryParams;
    }

    /**
     * sets the query params Map
     * @param queryParams the new query params Map to set
     */
    public void setQueryParams(Map<String, String> queryParams) {
        // The given map is used as it is; its values are not trimmed or encoded.
        this.mQueryParams = queryParams;
    }

    /**
     * @return The protocol part of the request.
     */
    public final String getProtocol() {
        return mBaseUrl.getProtocol();
    }

    /**
     * @return The host part of the request.
     */
    public String getHost() {
        return mBaseUrl.getHost();
    }

    /**
     * @return The port number part of the request.
     */
    public int getPort(){
        // Returns -1 when the URL has no explicit port.
        return mBaseUrl.getPort();
    }

    /**
     *  @return true if the request is cancelled by the user
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /*abstract functions*/
    public abstract T buildResponse(HttpResponse httpResponse, Exception exception);


    /**
     * @return the connection ID currently in use.
     */
    public int getConnectionId() {
        return mConnectionId;
    }

    /**
     * sets the connection ID.
     * @param connectionId
     */
    protected void setConnectionId(int connectionId) {
        // NetworkManager sets this when a request is scheduled asynchronously.
        this.mConnectionId = connectionId;
    }


    /**
     * Sets the retry count currently in use.
     *
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * @return the retry count currently in use.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * @return protocol to override (for example: "https" if you want this request to use the security of the connection even if the URL implementation doesn't).
     */
    protected String getOverrideProtocol() {
        return null;
    }
}

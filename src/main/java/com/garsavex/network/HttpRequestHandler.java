package com.garsavex.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.billing.BillingFactory;
import com.garsavex.helpers.TwLog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * RequestHandler implementation using an HTTP client.
 */
public class HttpRequestHandler implements RequestHandler {

    private static final String USER_AGENT_POSTFIX          = " Android";
    private static final int    SOCKET_BUFFER_SIZE          = 8192;
    private static final int    MAXIMUM_REDIRECTS           = 15;

    private final CookieStore   mCookieStore;
    private volatile HttpClient mHttpClient;
    private final HttpContext   mHttpContext;

    //---------------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context        Application context.
     * @param networkManager NetworkManager instance.
     */
    public HttpRequestHandler(final Context context, final NetworkManager networkManager) {
        // Keep only the application context, because this handler lives as long as the network
        // manager, which is longer than any Activity.
        final Context appContext = context.getApplicationContext();

        // Prepare the cookie store.
        mCookieStore = new PersistentCookieStore(appContext);

        // Prepare the HTTP context.
        mHttpContext = new BasicHttpContext();
        // Every request runs with this one context, so cookies set by a response are sent with
        // later requests, and clearSession() empties this same store.
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);

        // Create a new HTTP client from shared params.
        setHttpClient(newHttpClient(networkManager, appContext));
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Sets the HTTP client to use with the request handler.
     */
    private synchronized void setHttpClient(final HttpClient httpClient) {
        // mHttpClient is volatile so that execute() on worker threads sees the client assigned
        // here.
        mHttpClient = httpClient;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Creates a new HTTP client from shared params.
     *
     * @param networkManager {@link NetworkManager} instance.
     * @param applicationContext Application context instance.
     *
     * @return the new HTTP client instance.
     */
    private HttpClient newHttpClient(final NetworkManager networkManager, final Context applicationContext) {
        // Initialize the basic parameters
        final HttpParams params = new BasicHttpParams();

        // User agent
        String versionCode = "NA";
        String versionName = "NA";

        try {
            // If the package lookup fails, both parts stay "NA". Example: versionCode 42 and
            // versionName "2.1" give "42/2.1 Android", followed directly by the user_agent_extra
            // string and "-devopts" when developer options are on.
            final PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            versionCode = String.valueOf(pInfo.versionCode);
            versionName = pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            TwLog.e(getClass(), "could not determine app version", e);
        }

        String userAgentString = new StringBuilder()
            .append(versionCode).append('/').append(versionName).append(USER_AGENT_POSTFIX)
            .append(applicationContext.getString(R.string.user_agent_extra)).append(
                DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled()
                    ? "-devopts"
                    : "")
            .toString();

        // The billing method is added after a space only when one is available; otherwise nothing
        // is added.
        if (BillingFactory.getBillingMethod(applicationContext) != null) {
            userAgentString += " " + BillingFactory.getBillingMethod(applicationContext).toString();
        }
        // This fixed suffix is always the last part of the user agent.
        userAgentString = userAgentString + " com.garsavex.miniapp_298511_free";
        HttpProtocolParams.setUserAgent(params, userAgentString);

        // Disable stale connection checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Timeouts
        int connectionTimeout = applicationContext.getResources().getInteger(R.integer.network_connection_timeout)/ networkManager.getTimeoutDivider();
        // The resource values are seconds, divided by the divider with integer division, then
        // converted to ms. Example: 30 / 4 = 7, so 7000 ms. A resource value smaller than the
        // divider gives 0, which HttpClient treats as no timeout.
        int socketTimeout = applicationContext.getResources().getInteger(R.integer.network_socket_timeout)/ networkManager.getTimeoutDivider();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout * 1000);
        HttpConnectionParams.setSoTimeout(params, socketTimeout * 1000);

        // Socket size
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

        // Enable redirects.
        HttpClientParams.setRedirecting(params, true);
        // Follow up to 15 redirects, including ones that revisit an earlier URL.
        params.setIntParameter(ClientPNames.MAX_REDIRECTS, MAXIMUM_REDIRECTS);
        params.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        // Set the specified timeout in milliseconds to wait for a connection from ConnectionManager.
        ConnManagerParams.setTimeout(params, 3000/*ms*/);

        // Set the maximum number of connections per route.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute httproute) {
                // The same limit of 50 applies to every route.
                return 50;
            }
        });

        // Registers schemes for both HTTP and HTTPS
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A thread-safe manager is needed because asynchronous requests share this single client
        // from several threads.
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(manager, params);
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Executes the specified request using the provided connection listener.
     *
     * @param request The request to process. Must not be NULL!
     *
     * @param listener The connection listener to use. May be NULL if the listener is not interested in the progress of the request.
     *
     * @param flags Request flags (currently unused).
     * 
     * @return the response received or NULL if the request was cancelled.
     */
    @Override
    public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int flags) {

        // Set the retry count.
        request.setRetryCount(request.getRetryCount() + 1);

        // Start processing the request.
        if (listener != null) {
            // onStart fires before the cancellation check, so a request cancelled beforehand still
            // gets onStart followed by onCancel. The retry count has already been increased at
            // this point.
            listener.onStart(request);
        }

        // If the request was already cancelled return, do not build the response!
        if (request.isCancelled()) {
            if (listener != null) {
                listener.onCancel(request);
            }

            return null;
        }

        // Build the method.
        org.apache.http.HttpResponse hpr = null;
        // Failures are captured rather than thrown; buildResponse then receives a null HTTP
        // response together with this exception.
        Exception exception = null;

        String url = null;
        try {
            final HttpUriRequest method = request.buildMethod();

            url = method.getURI().toString();
            TwLog.d(getClass(), "Sending request to: " + url);

            // Execute the request.
            hpr = mHttpClient.execute(method, mHttpContext);
        } catch (final Exception e) {
            exception = e;
            TwLog.e(getClass(), "Request failed: " + url, e);
        }

        // Return NULL if the request was canceled while receiving the response.
        if (request.isCancelled()) {
            // A response that arrived after cancellation is discarded. The listener gets onCancel
            // and never gets onFinish.
            if (hpr != null && hpr.getEntity() != null) {
                try {
                    hpr.getEntity().consumeContent();
                } catch (final IOException e) {
                    TwLog.e(getClass(), "Could not release response: " + url, e);
                }
            }
            if (listener != null) {
                listener.onCancel(request);
            }

            return null;
        }

        // Build the response, passing along any exception that was thrown.
        final T response = (T) request.buildResponse(hpr, exception);

        // Start parsing the data.
        response.parse();

        // onError is called before onFinish, and onFinish is called for failed requests too.
        if (listener != null) {
            // Notify the observer that there was an error during the request
            if (response.getException() != null) {
                listener.onError(request, response.getException());
            }

            // Finish the request.
            listener.onFinish(request, response);
        }

        TwLog.i(getClass(), "Received response from " + url + ":\n" + response);

        return response;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void clearSession() {
        mCookieStore.clear();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public String getUserAgentString() {
        // The user agent is read from the current client, so it changes when the client is
        // replaced.
        return HttpProtocolParams.getUserAgent(mHttpClient.getParams());
    }

}

package com.garsavex.network;

import java.util.concurrent.Future;

/**
 * Network manager interface
 */


public interface NetworkManagerInterface {
    /*enums*/
    enum Status {
        /**
         * Only two states exist. A CONNECTING network is reported as CONNECTED by NetworkManager.
         */
        CONNECTED, DISCONNECTED
    }

    /*functions*/

    /**
     * Executes the specified request synchronously, returns the response.
     *
     * @param request The request to execute. Must not be NULL!
     * @return the response received or NULL if the request fails.
     */
    public <T extends Response> T execute(Request<T> request);

    /**
     * Executes the specified request asynchronously, reports the progress and final state to the listener provided.
     *
     * @param request The request to execute. Must not be NULL!
     * @param listener The connection listener that should be used for reporting the progress or final state of the request.
     *                 May be NULL if not interested in the progress.
     *                 The listener will be called in the thread of the executor!!!
     *
     * @return the connection ID so that you can in the future cancel the request if required via cancel().
     */
    public <T extends Response> int executeAsync(final Request<T> request, final ConnectionListener<T> listener) ;

    /**
     * Executes the specified request asynchronously, reports the progress to the listener provided and returns a Future instance to obtain the result object.
     * @param request the request to execute
     * @param listener the listener interface
     * @return the future instance formed by the callable
     */
    public <T extends Response> Future<T> executeAsyncWithFuture(final Request<T> request, final ConnectionListener<T> listener);

    /**
     * Cancels the specified request.
     *
     * @param request the request to cancel
     */
    public <T extends Response> void cancel(Request<T> request);

    /**
     * Clears the current session state.
     */
    public void clearSession();

    /**
     * @return the current network status, also notifies the status listeners.
     */
    public Status getStatus();

    /**
     * Adds a network status listener.
     * @param statusListener The new listener to be notified for network status changes.
     */
    public void addStatusListener(NetworkStatusListener statusListener);

    /**
     * Tests the current active network connection status.
     * @return true is the network connection is connected, otherwise false. Also notifies listeners about connection changes.
     */
    public boolean isActiveNetworkConnected();

    /**
     * Removes a network status listener.
     * @param networkStatusListener The listener to remove.
     */
    public void removeStatusListener(NetworkStatusListener networkStatusListener);

    /**
     * Returns the user agent of the request handler currently in use. It changes when the handler
     * is replaced, for example after the timeout divider changes.
     */
    public String getUserAgentString();
}

package com.garsavex.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsavex.DataController;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The manager responsible for executing network communication operations.
 */
public class NetworkManager implements NetworkManagerInterface{

    /**
     * Volatile because resetRequestHandler() can replace the handler while async requests are
     * reading it.
     */
    private volatile RequestHandler          mRequestHandler;
    private NetworkManagerInterface.Status         mStatus        = null;
    private int                              mTimeoutDivider;
    private ArrayList<NetworkStatusListener> mStatusListeners       = new ArrayList<NetworkStatusListener>();
    /**
     * Shared by all requests. The first ID handed out is 1; DEFAULT_CONNECTION_ID (-1) means the
     * request was never scheduled.
     */
    private static AtomicInteger             connectionIdSeq        = new AtomicInteger(0);
    private Context                          mApplicationContext;
    private ConnectivityManager              mConnectivityManager;

    //---------------------------------------------------------------------------------------------

    /**
     * Lazy holding of the network manager instance.
     */
    private static final class LazyHolder {
        /**
         * Created on the first getInstance() call; class initialization makes this creation
         * thread-safe.
         */
        private static final NetworkManager INSTANCE = new NetworkManager();
    }

    //---------------------------------------------------------------------------------------------

    /**
     * @return the NetworkManager instance.
     */
    public static NetworkManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Initializes the NetworkManager.
     * @param context The application context.
     */
    public void initialize(Context context) {
        // Only the first call does any work. Later calls are ignored, even if they pass a
        // different context.
        if (mApplicationContext == null) {
            mApplicationContext = context.getApplicationContext();

            mApplicationContext.registerReceiver(new NetworkMonitor(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // The divider must be set before the handler is built, because HttpRequestHandler
            // divides the timeouts by it. A value of 0 would throw ArithmeticException.
            this.mTimeoutDivider = 1;

            // Loads the saved status, so execute() has a status to check before any connectivity
            // broadcast arrives.
            getStatus();

            setRequestHandler(new HttpRequestHandler(context, this));

            // isActiveNetworkConnected() dereferences this field, so it must not run before
            // initialize() has finished.
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Executes the specified request synchronously, returns the response.
     *
     * @param request The request to execute. Must not be NULL!
     * @return the response received or NULL if the request fails.
     */
    @Override
    public <T extends Response> T execute(Request<T> request) {
        // Unlike the private execute(), this skips the CONNECTED check and the connectivity
        // re-check after a failure.
        return mRequestHandler.execute(request, null, 0);
    }

    //---------------------------------------------------------------------------------------------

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
    @Override
    public <T extends Response> int executeAsync(final Request<T> request, final ConnectionListener<T> listener) {
        // Prepare the request.
        request.setConnectionId(connectionIdSeq.incrementAndGet());

        // The ID is assigned before scheduling, so the returned ID is valid at once. Exceptions
        // are logged and swallowed, and the listener runs on the worker thread.
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(request, listener);
                } catch (Exception e) {
                    TwLog.e(getClass(), "unhandelable exception", e);
                }
            }
        });

        // Return the connection ID.
        return request.getConnectionId();
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Executes the specified request asynchronously, reports the progress to the listener provided and returns a Future instance to obtain the result object.
     * @param request the request to execute
     * @param listener the listener interface
     * @return the future instance formed by the callable
     */
    @Override
    public <T extends Response> Future<T> executeAsyncWithFuture(final Request<T> request, final ConnectionListener<T> listener) {
        // Prepare the request.
        request.setConnectionId(connectionIdSeq.incrementAndGet());

        // The Future yields null on an exception, when the status is DISCONNECTED, or when the
        // request was cancelled.
        return Asyncer.doAsync(new Callable<T>() {
            @Override
            public T call() {
                T response = null;

                // Execute the request.
                try {
                    response = execute(request, listener);
                } catch (Exception e) {
                    TwLog.e(getClass(), "Unhandleable exception.", e);
                }

                return response;
            }
        });
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Cancels the specified request.
     *
     * @param request the request to cancel
     */
    @Override
    public <T extends Response> void cancel(Request<T> request) {
        // This only sets a flag. HttpRequestHandler checks it before sending and after receiving;
        // an exchange already in progress still runs to its end.
        request.cancel();
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Executes the specified request synchronously, returns the response and reports the progress of the request to the listener.
     *
     * @param request The request to execute. Must not be NULL!
     * @param listener The listener that is interested in the progress of the request. May be NULL if not interested in the progress.
     *
     * @return the response received or NULL if the request fails.
     */
    private <T extends Response> T execute(Request<T> request, ConnectionListener<T> listener) {
        T response = null;

        // If data connection is available, start the request, otherwise return NULL.
        if (mStatus == NetworkManagerInterface.Status.CONNECTED) {
            // While DISCONNECTED the request is never sent and its listener is never called; null
            // is returned.
            response = mRequestHandler.execute(request, listener, 0);
        }

        // A null or failed response triggers a re-check of connectivity. This can switch mStatus
        // back to CONNECTED, so requests are sent again after a DISCONNECTED status turns out to
        // be stale.
        if (response == null || response.requestFailed()) {
            // Communication with the server failed. Make sure that actually our internet connection is OK.
            isActiveNetworkConnected();
        }

        return response;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Clears the current session state.
     */
    @Override
    public void clearSession() {
        // Clears all session data.
        mRequestHandler.clearSession();
    }

    //---------------------------------------------------------------------------------------------

    /**
     * @return the current network status, also notifies the status listeners.
     */
    @Override
    public synchronized Status getStatus() {
        // Loaded lazily from preferences. Status.valueOf throws IllegalArgumentException if the
        // saved string is not a Status name.
        if (mStatus == null) {
            final UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();
            final String                status            = sharedPreferences.getNetworkStatus();

            // If no status was saved yet assume CONNECTED for now.
            mStatus = ((status != null) ? Status.valueOf(status) : NetworkManagerInterface.Status.CONNECTED);

            // Notify the status listeners.
            notifyStatusListeners();
        }

        return mStatus;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Adds a network status listener.
     * @param statusListener The new listener to be notified for network status changes.
     */
    @Override
    public synchronized void addStatusListener(NetworkStatusListener statusListener) {
        // Duplicates, judged by equals(), are ignored. The list is guarded by this object's lock and is
        // iterated during notification, so adding or removing listeners from inside
        // onStatusChanged throws ConcurrentModificationException.
        if (!mStatusListeners.contains(statusListener)) {
            mStatusListeners.add(statusListener);
        }
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Removes a network status listener.
     * @param networkStatusListener The listener to remove.
     */
    @Override
    public synchronized void removeStatusListener(NetworkStatusListener networkStatusListener) {
        mStatusListeners.remove(networkStatusListener);
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Tests the current active network connection status.
     * @return true is the network connection is connected, otherwise false. Also notifies listeners about connection changes.
     */
    @Override
    public synchronized boolean isActiveNetworkConnected() {

        boolean isConnected = false;

        NetworkInfo lastActiveNetwork = mConnectivityManager.getActiveNetworkInfo();

        // CONNECTING is counted as connected. A null active network means disconnected.
        if (lastActiveNetwork != null && (lastActiveNetwork.getState() == NetworkInfo.State.CONNECTED || lastActiveNetwork.getState() ==  NetworkInfo.State.CONNECTING)) {
            isConnected = true;
            // Listeners are notified only when the status actually changes, and they run while
            // this object's lock is held.
            if (mStatus != NetworkManagerInterface.Status.CONNECTED) {
                mStatus = NetworkManagerInterface.Status.CONNECTED;
                notifyStatusListeners();
            }
        } else {
            isConnected = false;
            if (mStatus != NetworkManagerInterface.Status.DISCONNECTED) {
                mStatus = NetworkManagerInterface.Status.DISCONNECTED;
                notifyStatusListeners();
            }
        }

        return isConnected;
    }

    /**
     * @return true if a Wi-Fi network is connected, otherwise false.
     */
    public boolean isWifiConnected() {
        boolean isConnect = false;

        // Returns false before initialize() has set the connectivity manager.
        if (mConnectivityManager != null) {
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnect = networkInfo != null && networkInfo.isConnected();
        }

        return isConnect;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Notifies all listeners about network status change, also removes NULL listeners before notifying!
     */
    private void notifyStatusListeners() {
        // Remove any listeners that are null.
        mStatusListeners.removeAll(Collections.singleton(null));

        // Notify the remaining listeners.
        if (!mStatusListeners.isEmpty()) {
            // Listeners are called on the caller's thread, which may be a request worker thread.
            for (NetworkStatusListener listener : mStatusListeners) {
                listener.onStatusChanged(mStatus);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    /**
     * @return timeout divider.
     */
    public int getTimeoutDivider() {
        return mTimeoutDivider;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Allows the client to change connection timeout.
     * The connection and socket timeouts are divided by the divider.
     *
     * @param divider the divider for timeouts of requests. Must be greater or equal to 1.
     */
    public void setTimeoutDivider(int divider) {
        if (divider < 1)
            throw new IllegalArgumentException("Divider must be greater or equal to 1!");

        // Setting the same divider again does nothing. A different divider builds a new handler
        // with new timeouts; requests already running keep the old handler.
        if (divider != mTimeoutDivider) {
            mTimeoutDivider = divider;

            // Update the handler.
            resetRequestHandler();
        }
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Sets a new request handler
     */
    public void setRequestHandler(RequestHandler requestHandler) {
        // Requests started after this call use the new handler; requests already running keep the
        // previous one.
        this.mRequestHandler= requestHandler;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Allows the client to create a new default request handler
     */
    public void resetRequestHandler() {
        // Update the handler.
        setRequestHandler(new HttpRequestHandler(mApplicationContext, this));
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public String getUserAgentString()
    {
        return mRequestHandler.getUserAgentString();
    }
}

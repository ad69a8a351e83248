package com.garsavex.network;

/**
 * Receives the progress of a request run by a {@link RequestHandler}. onError is called before
 * onFinish for a failed request, and onCancel replaces both for a cancelled one.
 */
public interface ConnectionListener<T extends Response> {

    void onStart(Request<T> request);

    void onCancel(Request<T> request);

    void onError(Request<T> request, Exception exception);

    void onFinish(Request<T> request, T response);
}

package com.garsavex.network;

/**
 * Interface allowing the NetworkManager to handle the requests
 */
public interface RequestHandler {

    /**
     * NetworkManager always passes 0 for flags. Returns null when the request is cancelled.
     */
    public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int flags);

    public void clearSession();

    public String getUserAgentString();

}

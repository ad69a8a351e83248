package com.garsavex.network;

/**
 * Notified by {@link NetworkManager} whenever the network status changes.
 */
public interface NetworkStatusListener {

    void onStatusChanged(NetworkManagerInterface.Status newStatus);
}

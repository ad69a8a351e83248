package com.garsavex.guide;

/**
 * Posted when the local value guides were linked to the user on the server.
 */
public class SyncUpSuccessfulEvent {

    private final long mUserId;

    public SyncUpSuccessfulEvent(final long userId) {
        this.mUserId = userId;
    }
}

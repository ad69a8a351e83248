package com.garsavex.guide;

/**
 * Posted when the user's mobile sales were fetched from the server.
 */
public class SyncDownSuccessfulEvent {

    private final long mUserId;

    public SyncDownSuccessfulEvent(final long userId) {
        this.mUserId = userId;
    }
}

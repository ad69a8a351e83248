package com.garsavex.activities.tripplanner;

/**
 * Sync state of a list, shown as a badge on its card.
 */
public enum PlaceListSyncState {
    /**
     * The list belongs to no user, so it was never sent to the server.
     */
    NEVER_SYNCED,
    /**
     * The list or one of its rows was changed since the last sync.
     */
    UNSYNCED,
    SYNCED
}

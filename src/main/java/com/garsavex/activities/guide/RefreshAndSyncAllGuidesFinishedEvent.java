package com.garsavex.activities.guide;

/**
 * Posted by RefreshAndSyncAllGuidesListTask once the guide list is refreshed and synced.
 */
public class RefreshAndSyncAllGuidesFinishedEvent {
}

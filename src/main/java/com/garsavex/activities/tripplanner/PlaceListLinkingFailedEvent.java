package com.garsavex.activities.tripplanner;

/**
 * Posted when linking the lists to the signed-in user failed.
 */
public class PlaceListLinkingFailedEvent {
}

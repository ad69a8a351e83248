package com.garsavex.activities.tripplanner;

/**
 * Posted when a trip sync with the server finished and its rows were stored.
 */
public class TripSyncSuccessfulEvent {
}

package com.garsavex.activities.tripplanner;

/**
 * Posted after the lists made while signed out were linked to the signed-in user.
 */
public class PlaceListLinkingSuccessfulEvent {
}

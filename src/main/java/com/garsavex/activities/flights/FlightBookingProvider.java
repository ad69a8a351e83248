package com.garsavex.activities.flights;

/**
 * The partners whose flight booking widget can be shown. The server names the provider in
 * upper or lower case.
 */
public enum FlightBookingProvider {
    SKYSCANNER
}

package com.garsavex.helpers.search;

/**
 * A place found by a search: a position with a name and an address.
 */
public interface PlaceSearchResult {

    double getLatitude();

    double getLongitude();

    boolean hasValidCoordinates();

    String getName();

    String getAddress();

    PlaceSearchResultType getType();

}

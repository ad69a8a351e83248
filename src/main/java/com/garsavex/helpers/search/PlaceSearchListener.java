package com.garsavex.helpers.search;

import java.util.List;

/**
 * Receives the results of one search from one provider.
 */
public interface PlaceSearchListener {

    void onPlaceSearchCompleted( List<PlaceSearchResult> results, String term, PlaceSearchProvider source );

}

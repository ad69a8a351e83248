package com.garsavex.helpers.search;

import java.util.List;

/**
 * A source of places matching a search term. Each search reports to the listener exactly once,
 * with an empty list when nothing matched or the search failed.
 */
public interface PlaceSearchProvider {

    void search( String term, List<PlaceSearchResultType> placeSearchResultCategories, PlaceSearchListener listener );

}

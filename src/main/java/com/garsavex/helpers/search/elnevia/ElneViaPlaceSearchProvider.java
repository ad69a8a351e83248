/*
 * Turns a place search query into suggestions from the ElneViaSdkManager singleton and wraps each
 * returned address in an ElneViaPlaceSearchResult. The reference location is read on every search,
 * while the bounding box stays fixed from construction. Within each search call the listener is
 * invoked once, with either the wrapped suggestions or an empty list.
 */
package com.garsavex.helpers.search.elnevia;

import com.garsavex.helpers.ReferenceLocationProvider;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.location.ElneViaAddress;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds elnevia suggestions into place search when ELNEVIA is requested and the query has
 * three-word format.
 */
public class ElneViaPlaceSearchProvider implements PlaceSearchProvider {
    private final ReferenceLocationProvider referenceLocationProvider;
    private final BoundingBox boundingBox;

    public ElneViaPlaceSearchProvider(ReferenceLocationProvider referenceLocationProvider,
                                         BoundingBox boundingBox) {
        this.referenceLocationProvider = referenceLocationProvider;
        this.boundingBox = boundingBox;
    }

    @Override
    public void search(String query, List<PlaceSearchResultType> searchResultTypes, PlaceSearchListener listener) {
        // Both the requested type and the query format must pass; if either fails, the listener is
        // still called, with an empty list, so it gets an answer for this query either way.
        if (searchResultTypes.contains(PlaceSearchResultType.ELNEVIA)
                && ElneViaAddress.isFormatValid(query)) {
            // The reference location is fetched at call time, so a moved reference point affects
            // the next search without rebuilding the provider.
            final List<ElneViaAddress> elneViaAddresses = ElneViaSdkManager.getInstance()
                    .autoSuggest(query, referenceLocationProvider.getReferenceLocation(), boundingBox, 2);
            final List<PlaceSearchResult> results = new ArrayList<>();
            // Suggestions are wrapped one to one in the order the SDK returned them.
            for (final ElneViaAddress address : elneViaAddresses) {
                results.add(new ElneViaPlaceSearchResult(address));
            }
            // Passing this lets the listener tell which provider produced these results.
            listener.onPlaceSearchCompleted(results, query, this);
        } else {
            listener.onPlaceSearchCompleted(new ArrayList<PlaceSearchResult>(0), query, this);
        }

    }
}

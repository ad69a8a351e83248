/*
 * Adapts a single ElneViaAddress to the place search result interface. Coordinates come from the
 * centre of the address's bounding box, and its words serve as both name and address. Equality and
 * hashing delegate to the wrapped address, so results built from equal addresses compare equal.
 */
package com.garsavex.helpers.search.elnevia;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.location.ElneViaAddress;

/**
 * Adapts one ElneViaAddress to the place search result interface.
 */
public class ElneViaPlaceSearchResult implements PlaceSearchResult {
    private final ElneViaAddress elneviaAddress;

    /**
     * Package-private, so it is created from within this package, as ElneViaPlaceSearchProvider
     * does.
     */
    ElneViaPlaceSearchResult(ElneViaAddress elneviaAddress) {
        this.elneviaAddress = elneviaAddress;
    }

    @Override
    public double getLatitude() {
        // The point reported is the centre of the address's bounding box, and getLongitude uses
        // the same box, so the two always describe one point.
        return elneviaAddress.boundingBox.getCenterLatitude();
    }

    @Override
    public double getLongitude() {
        return elneviaAddress.boundingBox.getCenterLongitude();
    }

    @Override
    public String getName() {
        return elneviaAddress.words;
    }

    /**
     * Returns the same words string as getName, so name and address lines show identical text.
     */
    @Override
    public String getAddress() {
        return elneviaAddress.words;
    }

    public String getNearestPlace() { return elneviaAddress.nearestPlaceName; }

    public String getCountryCode() { return elneviaAddress.countryCode; }

    @Override
    public PlaceSearchResultType getType() {
        return PlaceSearchResultType.ELNEVIA;
    }

    @Override
    public boolean hasValidCoordinates() {
        // Only the exact point 0,0 counts as missing; for example, latitude 0 with longitude 12.5
        // is still valid because one non-zero coordinate is enough.
        return getLatitude() != 0 || getLongitude() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ElneViaPlaceSearchResult that = (ElneViaPlaceSearchResult) o;

        // A null wrapped address equals only another result whose wrapped address is also null,
        // which matches hashCode returning 0 for that case.
        return elneviaAddress != null
                ? elneviaAddress.equals(that.elneviaAddress)
                : that.elneviaAddress == null;
    }

    @Override
    public int hashCode() {
        return elneviaAddress!= null ? elneviaAddress.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ElneViaPlaceSearchResult{" +
                "what3wordsAddress=" + elneviaAddress +
                '}';
    }
}

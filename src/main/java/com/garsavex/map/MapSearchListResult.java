/*
 * Wraps one place search result as an item of the map search list; equality and hash code come
 * entirely from the wrapped result, so two wrappers of equal results compare equal.
 */
package com.garsavex.map;

import com.garsavex.helpers.search.PlaceSearchResult;

public final class MapSearchListResult implements MapSearchListItem {

    private final PlaceSearchResult result;

    /**
     * Package-private, so only code in com.garsavex.map creates these.
     */
    MapSearchListResult(PlaceSearchResult result) {
        this.result = result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapSearchListResult that = (MapSearchListResult) o;

        return result.equals(that.result);
    }

    @Override
    public int hashCode() {
        return result.hashCode();
    }

    @Override
    public String toString() {
        return "MapSearchListResult{result=" + result + "}";
    }

    public PlaceSearchResult getResult() {
        return result;
    }
}

// Stand-in for the Skobbler map SDK (not served): what a one-line address search looks for.
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

/**
 * The values are only stored: the stub SKSearchManager never reads them, while the SDK's search
 * uses them.
 */
public class SKOnelineSearchSettings {
    private final String searchTerm;
    private final SKSearchManager.SKSearchMode searchMode;
    private String countryCode;
    private SKCoordinate gpsCoordinates;
    private SKGeocoderType onlineGeocoder;
    private int searchResultsNumber;

    public SKOnelineSearchSettings(String searchTerm, SKSearchManager.SKSearchMode searchMode) {
        this.searchTerm = searchTerm;
        this.searchMode = searchMode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setGpsCoordinates(SKCoordinate gpsCoordinates) {
        this.gpsCoordinates = gpsCoordinates;
    }

    public void setOnlineGeocoder(SKGeocoderType onlineGeocoder) {
        this.onlineGeocoder = onlineGeocoder;
    }

    public void setSearchResultsNumber(int searchResultsNumber) {
        this.searchResultsNumber = searchResultsNumber;
    }

    public enum SKGeocoderType {
        MAP_SEARCH_OSM
    }
}

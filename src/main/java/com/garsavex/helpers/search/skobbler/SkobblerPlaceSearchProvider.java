/*
 * Runs address searches through the skobbler SDK's one-line search and reports them to a
 * PlaceSearchListener. The search method answers at once with an empty list when ADDRESS is not
 * requested or the SDK rejects the query. Otherwise it installs a fresh SearchListener on the
 * shared SKSearchManager, carrying that search's mode, term and country code, and starts the
 * query. The SDK later calls that SearchListener, which keeps street and house-number results,
 * drops results from another country, caps the rest at ten and hands them to the place listener.
 * The manager has a single listener slot, so a newer search replaces the listener of any earlier
 * one.
 */
package com.garsavex.helpers.search.skobbler;

import android.location.Location;
import android.text.TextUtils;

import com.skobbler.ngx.SKCategories;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKOnelineSearchSettings;
import com.skobbler.ngx.search.SKSearchListener;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.search.SKSearchResultParent;
import com.skobbler.ngx.search.SKSearchStatus;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.ReferenceLocationProvider;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.network.NetworkManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SkobblerPlaceSearchProvider implements PlaceSearchProvider {
    private static final int MAX_SEARCH_RESULTS_TO_RETURN = 10;
    /**
     * More results are requested than returned to leave room for filtering: if 4 of 15 are dropped
     * as non-address types, 11 remain and the loop stops after keeping 10.
     */
    private static final int SEARCH_RESULTS_TO_REQUEST = 15;

    private final SKSearchManager searchManager;
    private final String countryCode;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final boolean allowOnlineSearch;

    public SkobblerPlaceSearchProvider( String countryCode, ReferenceLocationProvider referenceLocationProvider, boolean allowOnlineSearch ) {
        this.countryCode = StringUtils.emptyIfNull( countryCode ).trim();
        this.referenceLocationProvider = referenceLocationProvider;
        this.allowOnlineSearch = allowOnlineSearch;
        // The manager needs a listener at construction; this placeholder has no place listener,
        // and search installs a real one before every query.
        this.searchManager = new SKSearchManager( new SearchListener( this, null, "", countryCode, null ) );
    }

    @Override
    public void search( String term, List<PlaceSearchResultType> placeSearchResultCategories, PlaceSearchListener listener ) {
        // A missing category list, or one without ADDRESS, still gets a completion callback with
        // an empty list, so the caller always hears back from this provider.
        if ( placeSearchResultCategories == null || !placeSearchResultCategories.contains( PlaceSearchResultType.ADDRESS ) ) {
            TwLog.i( getClass(), "PlaceSearchResultCategories do not include ADDRESS. Not performing search for term: " + term );
            listener.onPlaceSearchCompleted( new ArrayList<PlaceSearchResult>( 0 ), term, this );
            return;
        }

        //perform search
        SKSearchManager.SKSearchMode searchMode;
        // Online search needs both the constructor flag and an active network connection; in every
        // other case the offline map data is searched.
        if ( allowOnlineSearch && NetworkManager.getInstance().isActiveNetworkConnected() ) {
            searchMode = SKSearchManager.SKSearchMode.ONLINE;
        }
        else {
            searchMode = SKSearchManager.SKSearchMode.OFFLINE;
        }

        //kick off search
        searchManager.setSearchListener( new SearchListener( this, searchMode, term, countryCode, listener ) );
        SKOnelineSearchSettings settings = new SKOnelineSearchSettings( term, searchMode );
        // The reference location provider must return a non-null Location here, since its
        // coordinates are read without a check.
        Location referenceLocation = referenceLocationProvider.getReferenceLocation();
        SKCoordinate referenceCoordinate = new SKCoordinate( referenceLocation.getLatitude(), referenceLocation.getLongitude() );
        // The country filter is sent to the geocoder only for online searches, and only when the
        // trimmed code is non-empty.
        if ( searchMode == SKSearchManager.SKSearchMode.ONLINE && !countryCode.isEmpty() ) {
            settings.setCountryCode( countryCode );
        }
        settings.setGpsCoordinates( referenceCoordinate );
        settings.setOnlineGeocoder( SKOnelineSearchSettings.SKGeocoderType.MAP_SEARCH_OSM );
        settings.setSearchResultsNumber( SEARCH_RESULTS_TO_REQUEST );
        TwLog.i( getClass(), "Starting search for term '" + term + "' in mode '" + searchMode + "'" );
        // A success status only means the query started; results arrive later in
        // SearchListener.onReceivedSearchResults, while any other status ends the search here with
        // an empty list.
        SKSearchStatus status = searchManager.onelineSearch( settings );
        if ( status != SKSearchStatus.SK_SEARCH_NO_ERROR ) {
            TwLog.i( getClass(), "Could not complete place search for term '" + term + "', with status: " + status + ": " + status.getValue() );

            //notify listener that search could not complete with results
            listener.onPlaceSearchCompleted( Collections.<PlaceSearchResult>emptyList(), term, this );
        }
    }

    /**
     * Binds one search's mode, term, country code and place listener, so the results the SDK
     * delivers are reported under the term that produced them. The place listener is held weakly;
     * if it has been collected, the results are logged and dropped.
     */
    private static final class SearchListener implements SKSearchListener {
        /**
         * Counts callbacks for HYBRID mode, where the first callback is ignored and only the
         * second and later ones are processed; in other modes every callback is processed.
         */
        private final AtomicInteger callCount = new AtomicInteger( 0 );
        private final SkobblerPlaceSearchProvider provider;
        private final SKSearchManager.SKSearchMode searchMode;
        private final String searchTerm;
        private final String countryCode;
        private final WeakReference<PlaceSearchListener> listener;

        private SearchListener( SkobblerPlaceSearchProvider provider, SKSearchManager.SKSearchMode searchMode, String term, String countryCode,
                                PlaceSearchListener listener ) {

            this.provider = provider;
            this.searchMode = searchMode;
            searchTerm = term;
            this.countryCode = countryCode;
            this.listener = new WeakReference<>( listener );
        }

        //region Implementation of SKSearchListener
        @Override
        public void onReceivedSearchResults( List<SKSearchResult> list, boolean b ) {
            if ( searchMode == SKSearchManager.SKSearchMode.HYBRID && callCount.incrementAndGet() < 2 ) {
                return;
            }

            List<PlaceSearchResult> searchResults = new ArrayList<>();
            int numResultsAdded = 0;
            for ( SKSearchResult result : list ) {
                // The cap is checked before each result, so the loop ends as soon as ten results
                // have been kept.
                if ( numResultsAdded == MAX_SEARCH_RESULTS_TO_RETURN ) { //limit the number of returned results
                    break;
                }

                SKSearchResult.SKSearchResultType resultType = result.getType();
                // Only STREET results and POI results whose category is house number pass; every
                // other type is skipped.
                if ( resultType != SKSearchResult.SKSearchResultType.STREET &&
                        (resultType != SKSearchResult.SKSearchResultType.POI || result.getCategory() != SKCategories.SKPOICategory.SKPOI_CATEGORY_HOUSENO) ) {
                    continue;
                }

                //exclude results whose country code does not match
                SKSearchResultParent countryParent = !countryCode.isEmpty() ? CollectionUtils.find( result.getParentsList(), new Predicate<SKSearchResultParent>() {
                    @Override
                    public boolean apply( SKSearchResultParent parent ) {
                        return parent.getParentType() == SKSearchResult.SKSearchResultType.COUNTRY_CODE;
                    }
                } ) : null;
                String country = countryParent != null ? countryParent.getParentName() : "";
                // A country parent can carry a null name; it is treated as an empty name.
                if ( country == null ) {
                    country = "";
                }

                // A parent name made only of digits is not treated as a country code, so the
                // result is kept. Any other name must equal the app's code ignoring case: with app
                // code "DE", parent "de" is kept and parent "FR" is skipped.
                if ( countryParent != null && !TextUtils.isDigitsOnly( country ) ) {
                    //expect that the country code should match the country code for the app, otherwise ignore
                    if ( countryCode.isEmpty() || !countryCode.equalsIgnoreCase( country ) ) {
                        continue;
                    }
                }

                numResultsAdded++;
                searchResults.add( new SkobblerPlaceSearchResult( result ) );
            }

            // This count covers results skipped by type or country and also results beyond the
            // cap: 15 received with 10 kept logs 5.
            int numResultsFilteredOut = list.size() - numResultsAdded;
            TwLog.i( getClass(), "Filtered out " + numResultsFilteredOut + " skobbler results." );

            // The weak reference may already be cleared, in which case the filtered results are
            // never delivered.
            PlaceSearchListener searchListener = listener.get();
            if ( searchListener == null ) {
                TwLog.w( SkobblerPlaceSearchProvider.class, "PlaceSearchListener was already disposed of and cannot be notified of the search results." );
                return;
            }

            //announce the completion of the search
            if ( searchResults.isEmpty() ) {
                TwLog.i( SkobblerPlaceSearchProvider.class, "No place search results found for term '" + searchTerm + "'." );
            }
            else {
                TwLog.i( SkobblerPlaceSearchProvider.class, "Received " + searchResults.size() + " place search results for term '" + searchTerm + "':\n" +
                        StringUtils.join( searchResults, '\n' ) );
            }
            // The term passed on is the one bound to this listener, and the provider instance is
            // reported as the source.
            searchListener.onPlaceSearchCompleted( searchResults, searchTerm, provider );
        }
        //endregion
    }
}

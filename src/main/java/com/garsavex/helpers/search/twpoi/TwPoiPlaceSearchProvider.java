package com.garsavex.helpers.search.twpoi;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ReferenceLocationProvider;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Queries TW locations
 */
public class TwPoiPlaceSearchProvider implements PlaceSearchProvider {
    private final ReferenceLocationProvider referenceLocationProvider;
    private final Guide guide;

    public TwPoiPlaceSearchProvider( ReferenceLocationProvider referenceLocationProvider, Guide guide ) {
        this.referenceLocationProvider = referenceLocationProvider;
        this.guide = guide;
    }

    //region Implementation of PlaceSearchProvider
    @Override
    public void search( String term, List<PlaceSearchResultType> placeSearchResultCategories, PlaceSearchListener listener ) {
        // Runs when ADDRESS or POI is requested. The category list must not be null.
        if ( !placeSearchResultCategories.contains( PlaceSearchResultType.ADDRESS ) && !placeSearchResultCategories.contains( PlaceSearchResultType.POI ) ) {
            listener.onPlaceSearchCompleted( new ArrayList<PlaceSearchResult>( 0 ), term, this );
            return;
        }

        // The query runs synchronously on the calling thread, and the listener is notified before
        // search returns.
        long startTime = System.currentTimeMillis();
        try {
            List<GuideLocation> locations = DBHelperFactory.getHelper( guide.getGuideId(), DatabaseType.GUIDES ).getGuideLocationDao()
                    .getFilteredRankedGuideLocationsByDistance( guide, referenceLocationProvider.getReferenceLocation(), term, 10L );
            // Collections.sort is stable, so locations the comparator ranks equal keep the
            // database's distance ranking.
            Collections.sort( locations, new NameMatchToTopComparator( term ) ); //move names starting with the term to the top
            List<PlaceSearchResult> searchResults = new ArrayList<>();
            for ( GuideLocation location : locations ) {
                searchResults.add( new TwPoiPlaceSearchResult( location ) );
            }

            //notify the listener that the search completed
            if ( searchResults.isEmpty() ) {
                TwLog.i( getClass(), "No place search results found for term '" + term + "'." );
            }
            else {
                TwLog.i( getClass(), "Received " + searchResults.size() + " place search results for term '" + term + "' in " + (System.currentTimeMillis() - startTime) + "ms:\n" +
                        StringUtils.join( searchResults, '\n' ) );
            }
            listener.onPlaceSearchCompleted( searchResults, term, this );
        }
        catch ( SQLException e ) {
            TwLog.i( getClass(), "Error while attempting to query for locations for term: " + term );
            listener.onPlaceSearchCompleted( new ArrayList<PlaceSearchResult>( 0 ), term, this );
            e.printStackTrace();
        }
    }
    //endregion

    private static final class NameMatchToTopComparator implements Comparator<GuideLocation> {
        private final String term;

        NameMatchToTopComparator( String term ) {
            //names are compared in lower case, so the term has to be as well
            this.term = term != null ? term.toLowerCase() : null;
        }

        //region Implementation of Comparator<GuideLocation>
        @Override
        public int compare( GuideLocation lhs, GuideLocation rhs ) {
            //keep the incoming order when both names start with the term
            int lhsMatchIndex = lhs.getName().trim().toLowerCase().indexOf( term );
            int rhsMatchIndex = rhs.getName().trim().toLowerCase().indexOf( term );
            if ( lhsMatchIndex != 0 || rhsMatchIndex != 0 ) {
                //only lhs starts with the term, so lhs goes first
                if ( lhsMatchIndex == 0 ) {
                    return -1;
                }

                //only rhs starts with the term, so rhs goes first
                if ( rhsMatchIndex == 0 ) {
                    return 1;
                }

                if ( lhsMatchIndex != -1 && rhsMatchIndex != -1 ) {
                    //both contain the term and can therefore maintain the current order
                    return 0;
                }

                //the one containing the term goes before the one that doesn't
                if ( lhsMatchIndex != -1 ) {
                    return -1;
                }
                else {
                    return 1;
                }
            }

            return 0;
        }
        //endregion
    }
}

/*
 * Fans one place search out to several providers. The constructor keeps the providers in the order
 * given and records each one's runtime class. The search method calls every provider in that order
 * with the same term, categories and listener. A caller may therefore get one completion callback
 * from each provider for a single search.
 */
package com.garsavex.helpers.search;

import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings( "unused" )
public final class PlaceSearchAggregator implements PlaceSearchProvider {
    private final List<PlaceSearchProvider> providers;
    /**
     * Holds the runtime class of each provider, index-aligned with providers, so callers can see
     * which provider kinds are combined.
     */
    private final List<Class<? extends PlaceSearchProvider>> providerTypes;

    public PlaceSearchAggregator( PlaceSearchProvider... providers ) {
        this.providers = new ArrayList<>();
        this.providerTypes = new ArrayList<>();
        this.providers.addAll( Arrays.asList( providers ) );
        for ( PlaceSearchProvider provider : providers ) {
            providerTypes.add( provider.getClass() );
        }
    }

    //region Implementation of PlaceSearchProvider
    @Override
    public void search( final String term, List<PlaceSearchResultType> placeSearchResultCategories, final PlaceSearchListener listener ) {
        // Providers run one after another on the calling thread, so a provider that answers
        // synchronously has reported before the next one starts.
        for ( PlaceSearchProvider provider : providers ) {
            TwLog.i( getClass(), "Starting place search with provider '" + provider.getClass().getSimpleName() + "' for term '" + term + "'." );
            provider.search( term, placeSearchResultCategories, listener );
        }
    }
    //endregion

    public List<Class<? extends PlaceSearchProvider>> getProviderTypes() {
        return providerTypes;
    }
}

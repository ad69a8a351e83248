package com.garsavex.helpers.search;

/**
 * Defines the different types of search results known in the platform
 */
public enum PlaceSearchResultType {
    ADDRESS ( 1 ),
    POI( 2 ),
    ELNEVIA( 3 );

    /**
     * Fixed id per type, separate from ordinal and declaration order.
     */
    public final int typeId;

    private PlaceSearchResultType( int typeId ) {
        this.typeId = typeId;
    }
}

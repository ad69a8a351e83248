/*
 * Wraps a guide location as a POI-type place result. Coordinates and name are read from the
 * wrapped location on each call, and only the title-cased sub-category name is computed once, in
 * the constructor. Equality and hash code delegate wholly to the guide location, so two wrappers
 * around equal locations are equal.
 */
package com.garsavex.helpers.search.twpoi;

import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.models.GuideLocation;

/**
 * A PlaceSearchResult representation for a TW location
 */
@SuppressWarnings( "unused" )
public class TwPoiPlaceSearchResult implements PlaceSearchResult {
    private final GuideLocation guideLocation;
    private final String locationTypeName;

    TwPoiPlaceSearchResult( GuideLocation guideLocation ) {
        this.guideLocation = guideLocation;
        // Computed once at construction, which also requires a non-null guide location since it is
        // dereferenced here.
        this.locationTypeName = StringUtils.toTitleCase( this.guideLocation.getCategorySubName() );
    }

    //region Implementation of GeoCoordinate
    @Override
    public double getLatitude() {
        return guideLocation.getLatitude();
    }

    @Override
    public double getLongitude() {
        return guideLocation.getLongitude();
    }
    //endregion

    //region Implementation of PlaceSearchResult
    @Override
    public String getName() {
        return guideLocation.getName();
    }

    @Override
    public String getAddress() {
        // POI results carry no address, so an empty string is returned rather than null.
        return "";
    }

    @Override
    public PlaceSearchResultType getType() {
        return PlaceSearchResultType.POI;
    }
    //endregion

    public String getLocationTypeName() {
        return locationTypeName;
    }

    public GuideLocation getGuideLocation() {
        return guideLocation;
    }

    @Override
    public boolean hasValidCoordinates() {
        // Validity is decided by the guide location itself.
        return guideLocation.hasValidCoordinates();
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        TwPoiPlaceSearchResult that = (TwPoiPlaceSearchResult) o;

        // The type name is derived from the location, so comparing the locations alone is enough.
        return guideLocation.equals( that.guideLocation );

    }

    @Override
    public int hashCode() {
        return guideLocation.hashCode();
    }

    @Override
    public String toString() {
        return "TwPoiPlaceSearchResult{" +
                "guideLocation=" + guideLocation +
                ", locationTypeName='" + locationTypeName + '\'' +
                '}';
    }
}

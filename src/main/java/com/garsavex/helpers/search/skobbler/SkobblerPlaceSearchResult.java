/*
 * Holds one skobbler search result as an address-type place result. The constructor copies the
 * name, the coordinates and a boundary string made from city sector, zip code, city and country,
 * so later reads never touch the SDK object. Equality and hash code use those four copied values.
 */
package com.garsavex.helpers.search.skobbler;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKAddress;
import com.skobbler.ngx.search.SKSearchResult;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A wrapper around a skobbler search result item for a place and its address information
 */
public class SkobblerPlaceSearchResult implements PlaceSearchResult {
    /**
     * Matches the text that a null part leaves in the joined boundary, e.g. "Mitte, null, Berlin,
     * Germany" becomes "Mitte, Berlin, Germany".
     */
    private static final Pattern MISSING_BOUNDARY_FIELDS_PATTERN = Pattern.compile( ", null|null, " );
    private final double latitude;
    private final double longitude;
    private final String address;
    private final String addressBoundary;

    SkobblerPlaceSearchResult( SKSearchResult result ) {
        address = StringUtils.emptyIfNull( result.getName() );
        SKCoordinate coord = result.getLocation();
        // A result without a location gets (0.0, 0.0), which hasValidCoordinates reports as
        // invalid.
        latitude = coord != null ? coord.getLatitude() : 0.0;
        longitude = coord != null ? coord.getLongitude() : 0.0;

        SKAddress addressData = result.getAddress();
        // Without address data the boundary is an empty string rather than null, which keeps
        // equals and hashCode free of null checks.
        if ( addressData != null ) {
            //build an identifier for the address "boundary"
            String boundary = StringUtils.join( Arrays.asList( addressData.getCitySector(), addressData.getZipCode(), addressData.getCity(), addressData.getCountry() ), ", " );
            Matcher matcher = MISSING_BOUNDARY_FIELDS_PATTERN.matcher( boundary );
            addressBoundary = matcher.replaceAll( "" );
        }
        else {
            addressBoundary = "";
        }
    }

    //region Implementation of GeoCoordinate
    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
    //endregion

    //region Implementation of PlaceSearchResult
    @Override
    public String getName() {
        return address; //for address search, names and address are the same
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public PlaceSearchResultType getType() {
        return PlaceSearchResultType.ADDRESS;
    }
    //endregion

    public String getAddressBoundary() {
        return addressBoundary;
    }

    @Override
    public boolean hasValidCoordinates() {
        // Only the exact point (0, 0) counts as missing. A point with just one zero coordinate,
        // such as (0, 13.4), is valid.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SkobblerPlaceSearchResult that = (SkobblerPlaceSearchResult) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit-based hashing in hashCode.
        if ( Double.compare( that.latitude, latitude ) != 0 ) return false;
        if ( Double.compare( that.longitude, longitude ) != 0 ) return false;
        if ( !address.equals( that.address ) ) return false;
        return addressBoundary.equals( that.addressBoundary );
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each double's 64 bits are folded into an int by XOR-ing the high and low halves, then
        // combined with factor 31 over the same fields equals compares.
        temp = Double.doubleToLongBits( latitude );
        result = ( int ) ( temp ^ ( temp >>> 32 ) );
        temp = Double.doubleToLongBits( longitude );
        result = 31 * result + ( int ) ( temp ^ ( temp >>> 32 ) );
        result = 31 * result + address.hashCode();
        result = 31 * result + addressBoundary.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SkobblerPlaceSearchResult{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", address='" + address + '\'' +
                ", addressBoundary='" + addressBoundary + '\'' +
                '}';
    }
}

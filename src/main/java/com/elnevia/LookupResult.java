package com.elnevia;

/**
 * Reverse-geocoder result: address ("name, detail"), nearest place and country code.
 */
public final class LookupResult {
    public final String address;
    public final String nearestPlace;
    public final String countryCode;

    public LookupResult(String address, String nearestPlace, String countryCode) {
        this.address = address;
        this.nearestPlace = nearestPlace;
        this.countryCode = countryCode;
    }
}

// Stand-in for the Skobbler map SDK (not served): the address parts of a search result.
package com.skobbler.ngx.search;

public class SKAddress {
    private String citySector;
    private String zipCode;
    private String city;
    private String country;

    public String getCitySector() {
        return citySector;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}

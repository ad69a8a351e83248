// Stand-in for the Skobbler map SDK (not served): one search result (this stand-in's searches find none).
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCategories;
import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing sets these fields, so the getters return null and the parents list stays empty, unlike
 * SDK results.
 */
public class SKSearchResult {
    private String name;
    private SKCoordinate location;
    private SKAddress address;
    private SKSearchResultType type;
    private SKCategories.SKPOICategory category;
    private final List<SKSearchResultParent> parentsList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public SKAddress getAddress() {
        return address;
    }

    public SKSearchResultType getType() {
        return type;
    }

    public SKCategories.SKPOICategory getCategory() {
        return category;
    }

    public List<SKSearchResultParent> getParentsList() {
        return parentsList;
    }

    public enum SKSearchResultType {
        COUNTRY_CODE,
        STREET,
        POI
    }
}

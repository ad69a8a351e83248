// Stand-in for the Skobbler map SDK (not served): a parent of a search result (its city, country...).
package com.skobbler.ngx.search;

public class SKSearchResultParent {
    private SKSearchResult.SKSearchResultType parentType;
    private String parentName;

    public SKSearchResult.SKSearchResultType getParentType() {
        return parentType;
    }

    public String getParentName() {
        return parentName;
    }
}

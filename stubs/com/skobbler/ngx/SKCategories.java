// Stand-in for the Skobbler map SDK (not served): categories of search results.
package com.skobbler.ngx;

public class SKCategories {
    public enum SKPOICategory {
        SKPOI_CATEGORY_HOUSENO
    }
}

// Stand-in for the Skobbler map SDK (not served): whether a search could be started.
package com.skobbler.ngx.search;

public enum SKSearchStatus {
    SK_SEARCH_NO_ERROR(0);

    private final int value;

    SKSearchStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

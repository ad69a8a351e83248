// Stand-in for the Skobbler map SDK (not served): receives the results of a search.
package com.skobbler.ngx.search;

import java.util.List;

public interface SKSearchListener {
    void onReceivedSearchResults(List<SKSearchResult> results, boolean allResultsReceived);
}

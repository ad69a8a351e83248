// Stand-in for the Skobbler map SDK (not served): address search; without map data a search finds nothing, and the listener is told so.
package com.skobbler.ngx.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class SKSearchManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile SKSearchListener searchListener;

    public SKSearchManager(SKSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setSearchListener(SKSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /** Starts the search; its (empty) results reach the listener set at this call, on the main thread. */
    public SKSearchStatus onelineSearch(SKOnelineSearchSettings settings) {
        final SKSearchListener listener = searchListener;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceivedSearchResults(new ArrayList<SKSearchResult>(), true);
                }
            }
        });

        return SKSearchStatus.SK_SEARCH_NO_ERROR;
    }

    public enum SKSearchMode {
        ONLINE,
        OFFLINE,
        HYBRID
    }
}

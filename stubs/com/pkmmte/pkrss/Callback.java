// Stand-in for PkRSS (com.pkmmte.pkrss, not served): hears how loading a feed went.
package com.pkmmte.pkrss;

import java.util.List;

public interface Callback {
    /** Before the feed is fetched, on the thread that called async(). */
    void onPreload();

    /** The feed's items in feed order, in a list the callback may change; on a background thread. */
    void onLoaded(List<Article> articles);

    /** The feed could not be fetched or read; on a background thread. */
    void onLoadFailed();
}

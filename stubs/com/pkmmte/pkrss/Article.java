// Stand-in for PkRSS (com.pkmmte.pkrss, not served): one item of an RSS feed.
package com.pkmmte.pkrss;

import android.net.Uri;

public class Article {
    private final String title;
    private final String description;
    private final Uri source;

    Article(String title, String description, Uri source) {
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    /** As plain text: HTML in the feed's description is rendered to text. */
    public String getDescription() {
        return description;
    }

    /** The item's link, or null if it has none. */
    public Uri getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "Article{title=" + title + ", source=" + source + "}";
    }
}

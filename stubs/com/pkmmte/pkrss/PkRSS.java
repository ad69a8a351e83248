// Stand-in for PkRSS (com.pkmmte.pkrss, not served): loads an RSS feed from a URL; PkRSS.with(context).load(url).callback(cb).async().
package com.pkmmte.pkrss;

import android.content.Context;

public class PkRSS {
    private final Context context;

    private PkRSS(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PkRSS with(Context context) {
        return new PkRSS(context);
    }

    /** A request for the feed at the URL; nothing is fetched before async() is called. */
    public RequestCreator load(String url) {
        return new RequestCreator(url);
    }
}

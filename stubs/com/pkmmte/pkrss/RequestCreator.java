// Stand-in for PkRSS (com.pkmmte.pkrss, not served): one feed request; async() fetches the feed with an HTTP GET and parses its RSS 2.0 items.
package com.pkmmte.pkrss;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RequestCreator {
    private static final int TIMEOUT_MS = 15000;

    private final String url;
    private Callback callback;

    RequestCreator(String url) {
        this.url = url;
    }

    public RequestCreator callback(Callback callback) {
        this.callback = callback;

        return this;
    }

    /** Fetches and parses the feed on a background thread and reports to the callback. */
    public void async() {
        final Callback callback = this.callback;

        if (callback != null) {
            callback.onPreload();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Article> articles;

                try {
                    // Each call fetches over the network with no cache, unlike PkRSS, which keeps
                    // loaded articles per URL.
                    articles = fetch();
                } catch (IOException | XmlPullParserException | RuntimeException e) {
                    if (callback != null) {
                        callback.onLoadFailed();
                    }

                    return;
                }

                if (callback != null) {
                    callback.onLoaded(articles);
                }
            }
        }, "PkRSS " + url).start();
    }

    private List<Article> fetch() throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }

            InputStream stream = connection.getInputStream();

            try {
                return parse(stream);
            } finally {
                stream.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the title, description and link of every item element. */
    private static List<Article> parse(InputStream stream) throws IOException, XmlPullParserException {
        // Only each item's title, description and link are read, while PkRSS's RSS 2.0 parser also
        // reads fields such as author, date and image.
        XmlPullParser parser = Xml.newPullParser();

        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // The encoding comes from the XML declaration (UTF-8 without one).
        parser.setInput(stream, null);

        List<Article> articles = new ArrayList<>();
        int itemDepth = -1;
        String title = null;
        String description = null;
        String link = null;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if (itemDepth == -1) {
                    if ("item".equals(name)) {
                        itemDepth = parser.getDepth();
                        title = null;
                        description = null;
                        link = null;
                    }
                } else if (parser.getDepth() == itemDepth + 1) {
                    if ("title".equals(name)) {
                        title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        description = toPlainText(parser.nextText());
                    } else if ("link".equals(name)) {
                        link = parser.nextText().trim();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == itemDepth && "item".equals(parser.getName())) {
                articles.add(new Article(title, description, TextUtils.isEmpty(link) ? null : Uri.parse(link)));
                itemDepth = -1;
            }
        }

        return articles;
    }

    /** Images become object-replacement characters in the text; they are dropped. */
    @SuppressWarnings("deprecation")
    private static String toPlainText(String html) {
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }
}

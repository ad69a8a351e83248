/*
 * Shows HTML in a WebView taken from one of three sources, checked in this order: text passed in
 * the arguments, a raw resource, or an external URL. Argument text has newlines turned into <br>
 * and a linkify script from assets placed in front of it. In-memory content goes through
 * loadWithContent, which first applies an optional literal string replacement given by two
 * arguments. An external URL is loaded directly, unless both replacement arguments are non-empty.
 * In that case LoadExternalUrlTask downloads the page off the main thread and passes the HTML to
 * loadWithContent. OfflineWebViewClient pads the page body after each load and, when enabled,
 * sends clicked links to other apps. A static flag set through clearCache() makes the next created
 * view clear the WebView cache once.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends AbstractFragment {

    public static final String RESOURCE_HTML_KEY = "webview_resource_html";
    public static final String TITLE_KEY = "webview_title";
    public static final String CONTENT_KEY = "webview_content";
    public static final String URL_KEY = "webview_url";
    public static final String REPLACE_STRING_NEEDLE = "webview_replace_string_needle";
    public static final String REPLACE_STRING_REPLACEMENT = "webview_replace_string_replacement";
    public static final String KEY_USE_EXTERNAL_BROWSER = "KEY_USE_EXTERNAL_BROWSER";

    public static final String LINKIFY_ALL_SCRIPT_FILENAME = "linkify_all.html";

    protected WebView mWebView;
    private ViewGroup mFooterContainer;
    /**
     * Set only when the page must be fetched for string replacement. Cancelled and cleared in
     * onDestroyView.
     */
    private LoadExternalUrlTask mLoadExternalUrlTask;
    /**
     * Normalised by fixUrl even when the content comes from text or a resource.
     */
    private String originalUrl;
    private boolean mUseExternalBrowser;
    /**
     * Shared by all instances and volatile, so a request made on any thread is seen by the next
     * onCreateView.
     */
    private static volatile boolean clearCache;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.webview_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        findViewById(R.id.PreviewRestrictionOverlay_FullScreen).setVisibility(View.GONE);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.setOnClickListener(this);
        mWebView.setWebViewClient(new OfflineWebViewClient());

        mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));
        mWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.WebViewBackgroundColor));

        // The flag is reset before clearing, so only the first view created after a request clears
        // the cache.
        if (clearCache) {
            setClearCache(false);
            mWebView.clearCache(true);
        }

        // other bindings
        mFooterContainer = (ViewGroup) findViewById(R.id.WebViewFragment_FooterContainer);

        // read arguments and do the work
        originalUrl = fixUrl(getArguments().getString(URL_KEY, ""));
        String htmlContent = getArguments().getString(CONTENT_KEY);
        // 0 means no resource was passed, since valid resource IDs are non-zero.
        int htmlResourceId = getArguments().getInt(RESOURCE_HTML_KEY, 0);
        // Links open outside the app unless the caller passes false.
        mUseExternalBrowser = getArguments().getBoolean(KEY_USE_EXTERNAL_BROWSER, true);

        // html content
        if (htmlContent != null) {
            // Argument text wins over a resource or a URL when both are given.
            String replacedHTMLContent = stringToHtml(htmlContent);
            loadWithContent(replacedHTMLContent, true);
        }
        // html from a raw resource
        else if (htmlResourceId != 0) {
            StringBuilder pageString = new StringBuilder();
            InputStream page = getResources().openRawResource(htmlResourceId);
            try {
                BufferedReader readBuffer = new BufferedReader(new InputStreamReader(page, "utf-8"));
                String line;

                // readLine drops line endings, so lines are joined with nothing between them:
                // "a\nb" becomes "ab".
                while ((line = readBuffer.readLine()) != null) {
                    pageString.append(line);
                }
                readBuffer.close();

                loadWithContent(pageString.toString(), false);
            } catch (IOException e) {
                TwLog.e(getClass(), "error while reading a resource for webview", e);
            }

        }
        // external url
        else {
            loadExternalUrl(originalUrl);
        }


        // mContentView is the layout inflated by the superclass call at the top of this method.
        return mContentView;

    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onPostExecute from running, so it never reaches the WebView after it
        // has been set to null below.
        if (mLoadExternalUrlTask != null) {
            mLoadExternalUrlTask.cancel(true);
            mLoadExternalUrlTask = null;
        }

        mWebView = null;
        mFooterContainer = null;
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadWithContent(String content, boolean shouldLinkifyText) {
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        String htmlString = content;
        // The replacement runs before the linkify script is added, so the script text is never
        // altered by it.
        htmlString = replaceHtmlString(htmlString);

        if (shouldLinkifyText) {
            String linkifyHTML = StorageHelper.readStringAsset(getResources().getAssets(), LINKIFY_ALL_SCRIPT_FILENAME);
            if (linkifyHTML != null) {
                htmlString = linkifyHTML + htmlString;
            } else {
                TwLog.e(getClass(), "Linkify script is missing in assets, linkification will not work!"
                        + " Please, check if you have valid html script in assets with name: "
                        + LINKIFY_ALL_SCRIPT_FILENAME);
            }
        }
        mWebView.loadDataWithBaseURL("http://localhost/", htmlString, "text/html", "utf-8", null);
    }

    protected String stringToHtml(String string) {
        // "a\nb" becomes "a<br>b". Carriage returns are left as they are.
        return string.replace("\n", "<br>");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadExternalUrl(String url) {
        // JavaScript is enabled here only on the direct-load path. The fetched path gets it later
        // in loadWithContent.
        if (!shouldReplaceString()) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(url);
        } else {
            // fetch the external HTML first so the string can be replaced before showing it
            mLoadExternalUrlTask = new LoadExternalUrlTask();
            mLoadExternalUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
    }

    private boolean shouldReplaceString() {
        String replaceString = getArguments().getString(REPLACE_STRING_NEEDLE),
                replacedWith = getArguments().getString(REPLACE_STRING_REPLACEMENT);
        // Both the needle and the replacement must be non-empty. If either is missing, the page is
        // loaded directly and nothing is replaced.
        return !StringUtils.isEmptyString(replaceString) && !StringUtils.isEmptyString(replacedWith);
    }

    private String replaceHtmlString(String htmlString) {
        String replaceString = getArguments().getString(REPLACE_STRING_NEEDLE),
                replacedWith = getArguments().getString(REPLACE_STRING_REPLACEMENT);
        // Every literal occurrence is replaced: needle "{n}" with "x" turns "{n}-{n}" into "x-x".
        // If the content or either argument is empty, the content is returned unchanged.
        if (StringUtils.isEmptyString(htmlString) || StringUtils.isEmptyString(replaceString) || StringUtils.isEmptyString(replacedWith))
            return htmlString;

        return htmlString.replace(replaceString, replacedWith);
    }

    private boolean openLink(Uri uri) {
        // Returning true tells the WebView not to load the link itself. False lets it navigate
        // inside the view.
        if (mUseExternalBrowser) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // A mail or phone link may have no app to open it.
            try {
                startActivity(intent);
            } catch (Exception e) { // NOSONAR: logging
                TwLog.w(getClass(), "no app opens url:" + uri, e);
            }
            // Returns true even when no app could open the link, so the WebView never loads it
            // either.
            return true;
        }
        return false;
    }

    /**
     * Each padding side reads the same dimension, and subclasses can override them separately.
     */
    protected float getPaddingTop() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    protected float getPaddingBottom() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    protected float getPaddingLeft() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    protected float getPaddingRight() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    private String fixUrl(String urlToFix) {
        urlToFix = urlToFix.trim().replace("\r", "").replace("\n", "");

        if (!urlToFix.startsWith("http")) {
            urlToFix = "http://" + urlToFix;
        }

        return urlToFix;
    }

    protected ViewGroup getFooterContainer() {
        return mFooterContainer;
    }

    private class LoadExternalUrlTask extends AsyncTask<String , Void, Void> {

        private String mExternalContent = null;

        @Override
        protected void onPreExecute() {
            showWaitingDialog();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Without a URL nothing is fetched, and mExternalContent stays null.
            if (params == null || params.length == 0)
                return null;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);
            Scanner scanner = null;
            try {
                HttpResponse response = httpClient.execute(httpGet);

                InputStream content = response.getEntity().getContent();

                scanner = new Scanner(content,"UTF-8");
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole body as one token. An empty body throws, which the catch below absorbs,
                // leaving the content null.
                mExternalContent = scanner.useDelimiter("\\A").next();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (scanner != null) scanner.close();
                // Runs on both success and failure, releasing the client's connections after each
                // fetch.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }



        @Override
        protected void onPostExecute(Void param) {
            dismissWaitingDialog();
            // Hands the fetched HTML, or null if the download failed, to the same path used for
            // in-memory content, without linkification.
            loadWithContent(mExternalContent, false);

        }
    }


    final private class OfflineWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // The page can finish loading after the fragment has lost its view or been detached,
            // so the script is injected only while it is still attached.
            if (isViewDestroyed() || !isAdded()) {
                return;
            }
            //set padding of the webview content
            view.loadUrl("javascript:(function()" +
                    "{ " +
                    "document.body.style.padding = '" + getPaddingTop()
                    + "px " + getPaddingRight()
                    + "px " + getPaddingBottom()
                    + "px " + getPaddingLeft()
                    + "px'" +
                    "})();");
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // The view has no original URL before any page has loaded. Returning false in that
            // case lets the WebView handle the navigation.
            String originalUrl = view.getOriginalUrl();
            Uri uri = Uri.parse(url.trim());
            if (uri.getScheme() == null) uri = Uri.parse(fixUrl(url));
            return !isViewDestroyed() && isAdded() && originalUrl != null && openLink(uri);
        }
    }

    /**
     * Requests a one-time cache clear, carried out by the next view this fragment creates.
     */
    public static void clearCache() {
        setClearCache(true);
    }

    /**
     * Both writers of the flag go through this synchronized setter.
     */
    private synchronized static void setClearCache(boolean newValue) {
        clearCache = newValue;
    }
}

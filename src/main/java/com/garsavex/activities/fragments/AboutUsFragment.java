/*
 * Shows the app's about page: a version block (version string, billing method and device UA hash)
 * plus HTML content that is downloaded once and then kept for the life of the view. In
 * onCreateView, cached content is rendered right away; otherwise the page is requested and
 * rendered when it arrives. The fetched text is stored in mAboutUsContent, saved in the instance
 * state and restored in onCreate. onDestroyView clears it, so a view created again later fetches
 * the page anew unless the state bundle brought it back.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.TextRequest;
import com.garsavex.network.TextResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutUsFragment extends AbstractFragment {

    /**
     * Bundle key for the downloaded page HTML.
     */
    private static final String KEY_ABOUT_US_CONNTENT = "ABOUT_US_CONTENT";

    /**
     * DOTALL lets .* span line breaks, and the greedy .* runs to the last closing tag, so
     * "<style>a</style>x<style>b</style>" is removed whole, x included. Without this,
     * Html.fromHtml would show style and title text as body text.
     */
    private static final Pattern STRIPPING_PATTERN = Pattern.compile(
            "<style>.*</style>"
            + "|<title>.*</title>"
            , Pattern.DOTALL
    );

    /**
     * Stripped page HTML, or null while not yet fetched or after the view is destroyed.
     */
    private String mAboutUsContent;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_about_us;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAboutUsContent = savedInstanceState != null ? savedInstanceState.getString(KEY_ABOUT_US_CONNTENT) : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAboutUsContent = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        TextView version = (TextView) findViewById(R.id.version_string);
        // Three lines: version string, the billing method's toString, and the device UA hash.
        version.setText("6.3.2 (70)"
                                + (!"release".toLowerCase().contains("release") ? " release" : "")
                                + "\n" + BillingFactory.getBillingMethod(getActivity()).toString()
                                + "\n" + DeviceInfo.getInstance().getUaHash());

        // display about us content
        if (mAboutUsContent != null) {
            TextView contentTextView = (TextView) findViewById(R.id.content);
            contentTextView.setText(Html.fromHtml(mAboutUsContent));
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

            findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        } else {
            // Only the API server's protocol and host are kept, so any port or path on that URL is
            // dropped in favor of the localized suffix.
            URL server = ApiManager.getInstance().getApiRequestServerUrl();
            String aboutUsUrlSuffix = String.format(getString(R.string.network_aboutus_url_suffix),
                    LanguageManager.getInstance().getAppLanguage().getKey());

            try {
                Request<TextResponse> request = new TextRequest(server.getProtocol() + "://" + server.getHost() + aboutUsUrlSuffix);
                // onStart, onCancel and onError do nothing, so after a failed, cancelled or non-OK
                // request the loading indicator stays visible and nothing is cached.
                getAsync(request, new ConnectionListener<TextResponse>() {
                    @Override
                    public void onStart(Request<TextResponse> request) {

                    }

                    @Override
                    public void onCancel(Request<TextResponse> request) {

                    }

                    @Override
                    public void onError(Request<TextResponse> request, Exception exception) {

                    }

                    @Override
                    public void onFinish(Request<TextResponse> request, TextResponse response) {
                        // Stripping and caching are skipped once the view is gone, so a late
                        // response does not refill the cache that onDestroyView cleared.
                        if (response.isHttpStatusOk() && !isViewDestroyed()) {
                            Matcher m = STRIPPING_PATTERN.matcher(response.getText());
                            final String content = m.replaceAll("");
                            mAboutUsContent = content;

                            // The view is checked again on the UI thread because it may be
                            // destroyed after the first check but before this runnable runs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewDestroyed()) {
                                        return;
                                    }
                                    TextView contentTextView = (TextView) findViewById(R.id.content);
                                    contentTextView.setText(Html.fromHtml(content));
                                    contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

                                    findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            } catch (MalformedURLException ignored) {
            }
        }
        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whatever is held at this point, null included, and onCreate reads it back.
        outState.putString(KEY_ABOUT_US_CONNTENT, mAboutUsContent);
    }
}

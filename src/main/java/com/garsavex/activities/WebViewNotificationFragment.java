package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

/**
 * Shows a web page as a notification, either in a dialog or as a full screen. The text, target URL and colors of the
 * primary action button are read from elements of the loaded page.
 */
public class WebViewNotificationFragment extends AbstractFragment {

    /** Parameter that is passed with getting the intent. */
    private static final String KEY_PAGE_URL = "KEY_PAGE_URL";
    /** Parameter that is passed with getting the intent. */
    private static final String KEY_DIALOG = "KEY_DIALOG";
    /** Instance state key. */
    private static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";
    /** Instance state key. */
    private static final String KEY_BUTTON_URL = "KEY_BUTTON_URL";
    /** Javascript that is run on the web page to read the button values and colors. */
    private static final String JAVASCRIPT_LOAD_VALUES_FROM_PAGE = ""
            + "javascript:"
            + "TwWebviewNotification.onButtonTextLoaded(document.getElementById('tw_button_text').innerText); "
            + "TwWebviewNotification.onButtonUrlLoaded(document.getElementById('tw_button_url').innerText); "
            + "TwWebviewNotification.onAccentColorLoaded(document.getElementById('tw_button_color').innerText); "
            + "TwWebviewNotification.onBackgroundColorLoaded(document.getElementById('tw_background_color').innerText); "
            + "void 0";
    /** Flag indicating whether we're running in a dialog or activity. */
    private boolean mDialog;
    /** URL of the page to load inside of the web view. */
    private String mPageUrl;
    /** URL opened when the primary action is clicked. */
    private String mButtonUrl;
    /** Text to display on the notification button. */
    private String mButtonText;
    /** Flag to indicate if the page has finished loading. */
    private boolean mPageLoaded;
    private Button mPrimaryAction;
    private ImageView mCloseAction;
    private WebView mWebView;
    private ProgressBar mLoadingIndicator;

    // lifecycle
    // --------------------------------------------------------------------------------------------------

    @Override
    protected int getContentViewResourceId() {
        // mDialog must already be parsed in onCreate when the layout is chosen.
        return mDialog ? R.layout.fragment_webview_notification_dialog : R.layout.fragment_webview_notification;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make sure args
        parseArguments(savedInstanceState);
        setHasOptionsMenu(true);

        Activity activity = getActivity();
        // A dialog keeps whatever orientation it opened in until close() unlocks it.
        if (mDialog) {
            // dialogs are locked in current position
            ActivityHelper.lockOrientation(activity);

        } else {

            // force it to portrait
            // or lock it if it already is portrait
            if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                // Requesting portrait usually recreates a landscape activity. onCreate then runs
                // again in portrait and takes the lock branch.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                ActivityHelper.lockOrientation(activity);
            }
        }
    }

    private void parseArguments(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        mButtonText = bundle.getString(KEY_BUTTON_TEXT);
        mButtonUrl = bundle.getString(KEY_BUTTON_URL);
        mPageUrl = getArguments().getString(KEY_PAGE_URL);
        // A page URL is required in both modes.
        if (TextUtils.isEmpty(mPageUrl)) {
            throw new IllegalArgumentException("Must pass a page URL!");
        }
        mDialog = getArguments().getBoolean(KEY_DIALOG);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // the up indicator becomes a close icon and the action bar gets an empty background
        if (!mDialog) {
            // Assumes the hosting activity is an AppCompatActivity.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(getCloseButtonResId(Color.WHITE));
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty));
            }
        }

        //
        // primary action
        //
        mPrimaryAction = (Button) findViewById(R.id.webview_notification_primary_action);
        // The button stays invisible and disabled until showContent(), so it cannot be clicked
        // before the page has loaded.
        mPrimaryAction.setAlpha(0);
        mPrimaryAction.setEnabled(false);
        mPrimaryAction.setOnClickListener(this);

        //
        // close action
        //
        if ((mCloseAction = (ImageView) findViewById(R.id.webview_notification_close_action)) != null) {
            mCloseAction.setImageResource(getCloseButtonResId(Color.WHITE));
            mCloseAction.setOnClickListener(this);
            mCloseAction.setVisibility(mDialog ? View.VISIBLE : View.GONE);
            mCloseAction.setAlpha(0);
        }

        //
        // web view
        //
        mWebView = (WebView) findViewById(R.id.webview_notification_webview);

        // Caching is off and the cache is cleared, so each notification shows the page as it is
        // currently served.
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // This name is what the page script calls, and it must match
        // JAVASCRIPT_LOAD_VALUES_FROM_PAGE.
        mWebView.addJavascriptInterface(new WebViewNotificationJavascriptInterface(this), "TwWebviewNotification");
        // Together with overview mode and a wide viewport, the smallest initial scale makes the
        // page zoom out to fit the view width.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setAlpha(0);

        //
        // progress indicator
        //
        mLoadingIndicator = (ProgressBar) findViewById(R.id.webview_notification_loading_indicator);
        mLoadingIndicator.setAlpha(0);

        // we may be retaining from orientation change
        if (!TextUtils.isEmpty(mButtonText)) {
            mPrimaryAction.setText(mButtonText);
        }

        // this client does the initial page load
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The indicator is only faded in for the first page load. Later loads happen after
                // mPageLoaded is set.
                if (!isViewDestroyed() && !mPageLoaded) {
                    mLoadingIndicator.animate()
                                     .alpha(1)
                                     .setDuration(300)
                                     .setInterpolator(new AccelerateInterpolator())
                                     .start();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isViewDestroyed() && !mPageLoaded) {
                    // Set before anything is injected. The javascript: loads below and any later
                    // page loads must not run the injection or padding again, or bring back the
                    // loading indicator.
                    mPageLoaded = true;
                    // load page properties - we'll do the rest once callbacks are fired
                    mWebView.loadUrl(JAVASCRIPT_LOAD_VALUES_FROM_PAGE);
                    // load a padding value for the body so the content looks right
                    mWebView.loadUrl("javascript:" + "document.body.style.padding = '"
                            + getPaddingTop() + "px "
                            + getPaddingRight() + "px "
                            + getPaddingBottom() + "px "
                            + getPaddingLeft() + "px'; "
                            + "void 0");
                    // show the content after a short delay so the padding change has been applied
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewDestroyed()) {
                                showContent();
                            }
                        }
                    }, 500);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While the view exists, every navigation leaves the WebView. Once the view is
                // destroyed, the WebView is left to handle the URL itself.
                if (!isViewDestroyed()) {
                    // every link clicked is opened externally
                    startActivity(ActivityHelper.createExternalUrlIntent(url));
                    return true;
                } else {
                    return false;
                }
            }
        });

        mWebView.loadUrl(mPageUrl);

        return mContentView;
    }

    /**
     * Picks a close icon that contrasts with the given color. White is assumed until the page
     * supplies its background color.
     */
    private static int getCloseButtonResId(@ColorInt int primaryColor) {
        return ColorManager.shouldUseDarkText(primaryColor)
                ? R.drawable.ic_close_black_24dp
                : R.drawable.ic_close_white_24dp;
    }

    private float getPaddingTop() {
        Resources res = getResources();
        return mDialog
                // dialog gets a fixed padding
                ? (float) 24
                // screen leaves room for the app bar - converted to dp
                : res.getDimensionPixelSize(R.dimen.app_bar_height) / res.getDisplayMetrics().density;
    }

    private float getPaddingRight() {
        Resources res = getResources();
        return mDialog
                // dialog gets a fixed padding
                ? (float) 10
                // screen uses the regular padding - converted to dp
                : res.getDimensionPixelSize(R.dimen.padding_regular) / res.getDisplayMetrics().density;
    }

    private float getPaddingBottom() {
        // No bottom padding in either mode.
        return 0;
    }

    private float getPaddingLeft() {
        Resources res = getResources();
        return mDialog
                // dialog gets a fixed padding
                ? (float) 10
                // screen uses the regular padding - converted to dp
                : res.getDimensionPixelSize(R.dimen.padding_regular) / res.getDisplayMetrics().density;
    }

    /** Shows the content after the padding has been set on the WebView. */
    private void showContent() {
        mPrimaryAction.setEnabled(true);
        mPrimaryAction.animate()
                      .alpha(1)
                      .setDuration(300)
                      .setInterpolator(new AccelerateInterpolator())
                      .start();

        if (mCloseAction != null) {
            mCloseAction.animate()
                        .alpha(1)
                        .setDuration(300)
                        .setInterpolator(new AccelerateInterpolator())
                        .start();
        }

        if (!mDialog) {
            // raise the content container to the navigation layer
            View navigationContainer = findViewById(R.id.webview_notification_content_container);
            // In full screen mode only, the content container is raised to the navigation layer
            // elevation once the page is shown.
            ViewCompat.setElevation(navigationContainer, getResources().getDimension(R.dimen.elevation_navigation_layer));
        }

        mWebView.animate()
                .alpha(1)
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        mLoadingIndicator.animate()
                         .alpha(0)
                         .setDuration(300)
                         .setInterpolator(new AccelerateInterpolator())
                         .start();
        // Slightly longer than the 300 ms fade, so the indicator is removed from layout only after
        // it is fully transparent.
        mLoadingIndicator.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    mLoadingIndicator.setVisibility(View.GONE);
                }
            }
        }, 350);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        close();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.webview_notification_close_action: {
                close();
                break;
            }

            case R.id.webview_notification_primary_action: {
                if (!TextUtils.isEmpty(mButtonUrl)) {
                    // attempt to use the deep link router - if this returns a valid intent,
                    // then it is a match
                    try {
                        UriPathIntentRouter router = new UriPathIntentRouter();
                        // URI_INTENT_SCHEME accepts both "intent:" URIs and plain URLs.
                        Intent parsedIntent = Intent.parseUri(mButtonUrl, Intent.URI_INTENT_SCHEME);
                        // the page may only describe a link, not a specific component to start
                        parsedIntent.setComponent(null);
                        parsedIntent.setSelector(null);
                        // Marks the intent like a link followed from a browser before it is handed
                        // to the router.
                        parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Intent intent = router.routeIntent(parsedIntent,
                                                           getActivity().getApplicationContext());
                        if (intent == null) {
                            // fall back to opening the URL externally
                            intent = ActivityHelper.createExternalUrlIntent(mButtonUrl);
                        }
                        startActivity(intent);
                    } catch (URISyntaxException e) {
                        TwLog.e(getClass(), "Could not determine push notification intent from URI!");
                    }
                }

                // The notification closes after any primary click, even when no button URL was
                // loaded.
                close();
                break;
            }

            default:
                break;
        }
    }

    //
    // instance state
    //

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_BUTTON_URL, mButtonUrl);
        outState.putString(KEY_BUTTON_TEXT, mButtonText);
    }

    //
// cleanup
//

    @Override
    public void onDestroyView() {
        // The views are released when the view hierarchy goes away. Delayed runnables and bridge
        // callbacks check isViewDestroyed() before touching them.
        mWebView = null;
        mPrimaryAction = null;
        mLoadingIndicator = null;
        mCloseAction = null;

        super.onDestroyView();
    }

    //
    // back pressed
    //

    @Override
    public boolean onBackPressed() {
        close();
        return true;
    }

    /**
     * Closes the dialog or this activity.
     */
    private void close() {
        if (!mDialog) {
            finish();
        } else {
            Fragment parent = getParentFragment();
            // The orientation lock from onCreate is released only here, together with the
            // dismissal. Without a ContainerDialogFragment parent, closing in dialog mode does
            // nothing.
            if (parent != null && parent instanceof ContainerDialogFragment) {
                ActivityHelper.unlockOrientation(getActivity());
                ((ContainerDialogFragment) parent).dismiss();
            }
        }
    }


    @Override
    public void finish() {
        super.finish();
        // The slide-down transition applies only to the full screen form.
        if (!mDialog) {
            ActivityHelper.transitionSlideDown(getActivity());
        }
    }

    //
    // public
    //

    /**
     * Creates an intent to launch this activity.
     *
     * @param pageUrl       URL of the page.
     * @param dialog        If true, shows up in a dialog, otherwise as a screen.
     * @param context       Calling context.
     * @param activityClass Activity that hosts this fragment.
     * @return The intent to launch.
     */
    public static Intent newIntent(String pageUrl,
                                   boolean dialog,
                                   Context context,
                                   Class<? extends Activity> activityClass) {
        // The page URL and dialog flag travel as extras under the same keys that parseArguments
        // reads.
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(KEY_PAGE_URL, pageUrl);
        intent.putExtra(KEY_DIALOG, dialog);
        return intent;
    }

    private void onButtonTextLoaded(String buttonText) {
        if (!isViewDestroyed()) {
            mButtonText = buttonText;
            mPrimaryAction.setText(buttonText);
        }
    }

    /**
     * Only the field is set, with no view access, so no destroyed-view check is needed. The value
     * is also written out in onSaveInstanceState.
     */
    private void onButtonUrlLoaded(String buttonUrl) {
        mButtonUrl = buttonUrl;
    }

    private void onAccentColorLoaded(int accentColor) {
        if (!isViewDestroyed()) {
            ViewHelper.setSelectorBackgroundColor(mPrimaryAction, accentColor);
        }
    }

    private void onBackgroundColorLoaded(int backgroundColor) {
        // In full screen mode, the page background becomes the primary color and the up indicator
        // is recolored to match. In a dialog, only the close icon changes.
        if (isViewDestroyed() || !isAdded()) {
            return;
        }
        if (!mDialog) {
            setPrimaryColor(backgroundColor);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(getCloseButtonResId(backgroundColor));
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty));
            }
        } else {
            if (mCloseAction != null) {
                mCloseAction.setImageResource(getCloseButtonResId(backgroundColor));
            }
        }
    }

    /**
     * Map of the web view fields to methods here.
     */
    private static final class WebViewNotificationJavascriptInterface {

        /** Weak so the web view does not keep the fragment alive. */
        private final WeakReference<WebViewNotificationFragment> fragment;

        private WebViewNotificationJavascriptInterface(WebViewNotificationFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        /**
         * @see com.garsavex.activities.WebViewNotificationFragment#onButtonTextLoaded(String)
         */
        @JavascriptInterface
        public void onButtonTextLoaded(final String buttonText) {
            // The reference is weak, so the fragment may already be collected and this returns
            // null.
            final WebViewNotificationFragment fragment = this.fragment.get();
            // A detached fragment has no activity to post to, so the value is dropped. The same
            // check guards every bridge method.
            if (fragment != null && fragment.isAdded()) {
                fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.onButtonTextLoaded(buttonText);
                    }
                });
            }
        }

        /**
         * @see com.garsavex.activities.WebViewNotificationFragment#onButtonUrlLoaded(String)
         */
        @JavascriptInterface
        public void onButtonUrlLoaded(final String buttonUrl) {
            final WebViewNotificationFragment fragment = this.fragment.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.onButtonUrlLoaded(buttonUrl);
                    }
                });
            }
        }

        /**
         * @see com.garsavex.activities.WebViewNotificationFragment#onAccentColorLoaded(int)
         */
        @JavascriptInterface
        public void onAccentColorLoaded(String accentColor) {
            // Methods marked @JavascriptInterface run on a WebView background thread, not the UI
            // thread. The color is parsed here, and only the view update is posted to the UI
            // thread. Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named color such as
            // "red".
            final int accentColorResult = Color.parseColor(accentColor);
            final WebViewNotificationFragment fragment = this.fragment.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.onAccentColorLoaded(accentColorResult);
                    }
                });
            }
        }

        /**
         * @see com.garsavex.activities.WebViewNotificationFragment#onBackgroundColorLoaded(int)
         */
        @JavascriptInterface
        public void onBackgroundColorLoaded(String backgroundColor) {
            final int backgroundColorResult = Color.parseColor(backgroundColor);
            final WebViewNotificationFragment fragment = this.fragment.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.onBackgroundColorLoaded(backgroundColorResult);
                    }
                });
            }
        }
    }
}

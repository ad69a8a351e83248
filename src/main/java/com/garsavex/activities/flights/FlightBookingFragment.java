/*
 * Shows a flight booking widget in a WebView and sends later link taps to an external app. The
 * fragment arguments supply the chapter, which gives the title, and the booking info, which gives
 * the widget URL and provider. onCreateView configures the WebView and loads the URL with
 * provider-specific request headers. mSessionDepth and mPageLoaded are shared between the
 * WebViewClient callbacks and onBackPressed: together they allow one in-view navigation after the
 * page loads and let back step out of it.
 */
package com.garsavex.activities.flights;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.ServerSideChapter;

import java.util.HashMap;
import java.util.Map;

public class FlightBookingFragment extends AbstractFragment {

	static final String KEY_FLIGHTS_CHAPTER = "KEY_FLIGHTS_CHAPTER";
	static final String KEY_FLIGHT_BOOKING_INFO = "KEY_FLIGHT_BOOKING_INFO";

	/**
	 * Stays at 0 or 1: it is incremented only when it is 0 and decremented only when it is above
	 * 0.
	 */
	private int mSessionDepth;
	private boolean mPageLoaded;
	private WebView mWebView;
	private View mLoadingIndicator;
	private ServerSideChapter mFlights;
	private FlightBookingInfo mFlightBookingInfo;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_flight_booking;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setTitle, which reads mFlights; it throws if either argument is
		// missing.
		parseArguments(savedInstanceState);
		setTitle(mFlights.getTitle());
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = super.onCreateView(inflater, container, savedInstanceState);
		// Reset every time the view is created, because the new WebView starts without history.
		mSessionDepth = 0;
		mWebView = (WebView) mContentView.findViewById(R.id.webview);
		mLoadingIndicator = mContentView.findViewById(R.id.loading_indicator);

		final WebSettings settings = mWebView.getSettings();

		// Turns on cookie acceptance through the process-wide CookieManager singleton, not just
		// for this view.
		CookieManager.getInstance().setAcceptCookie(true);

		final String storagePath = StorageManager.getInstance().getInternalFilesDir().getAbsolutePath();
		settings.setAppCachePath(storagePath);
		settings.setAppCacheEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Callbacks can arrive after onDestroyView has nulled the views; this guard avoids
				// touching a null indicator.
				if (!isViewDestroyed()) {
					mPageLoaded = false;
					mLoadingIndicator.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isViewDestroyed()) {
					mPageLoaded = true;
					mLoadingIndicator.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// Before the first page finishes loading, navigations such as redirects return
				// false, so they load in the view and are not counted.
				if (!isViewDestroyed() && mPageLoaded) {
					// Worked trace: the widget loads with depth 0, the first tap loads in the view
					// and sets depth 1, a second tap opens externally with depth still 1, and back
					// calls goBack and returns depth to 0.
					if (mSessionDepth == 0) { // first navigation stays inside the web view
						mSessionDepth++;
					} else { // open link externally
						AnalyticsManager.getInstance().logFlightBookingClicked(DataController.getInstance().getCurrentGuide());
						startActivity(ActivityHelper.createExternalUrlIntent(url));
						handled = true;
					}
				}
				return handled;
			}
		});

		mWebView.loadUrl(mFlightBookingInfo.getHttpWidgetUrl(),
				getWidgetRequestHeaders(mFlightBookingInfo.getProvider()));

		return mContentView;
	}

	private static Map<String, String> getWidgetRequestHeaders(FlightBookingProvider provider) {
		Map<String, String> map = new HashMap<>();
		// A switch on an enum throws NullPointerException when the provider is null.
		switch (provider) {

			case SKYSCANNER:
				// pass the device's IP address as 'X-Forwarded-For'
				map.put("X-Forwarded-For", DeviceInfo.getIpAddress());
				break;

			default:
				break;
		}
		return map;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsManager.getInstance().logScreenView(StaticScreenView.FLIGHTS, getActivity());
	}

	@Override
	public void onDestroyView() {
		// Releases the views; the client callbacks check isViewDestroyed before using them.
		mWebView = null;
		mLoadingIndicator = null;
		super.onDestroyView();
	}

	/** Parses the arguments supplied to this fragment. */
	private void parseArguments(final Bundle savedInstanceState) {
		// Both values are read from getArguments; the savedInstanceState parameter is not
		// consulted.
		mFlights = (ServerSideChapter) getArguments().getSerializable(KEY_FLIGHTS_CHAPTER);
		if (mFlights == null) throw new IllegalArgumentException("Flights chapter must not be null!");

		mFlightBookingInfo = (FlightBookingInfo) getArguments().getSerializable(KEY_FLIGHT_BOOKING_INFO);
		if (mFlightBookingInfo == null) throw new IllegalArgumentException("FlightBookingInfo must not be null!");
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the booking info is saved; the chapter is read from the arguments alone.
		outState.putSerializable(KEY_FLIGHT_BOOKING_INFO, mFlightBookingInfo);
	}

	@Override
	public boolean onBackPressed() {
		final boolean handled;
		// At depth 0 this returns false, so the caller handles the back press.
		if (mSessionDepth > 0) { // navigate back on page
			mSessionDepth--;
			mWebView.goBack();
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}
}

/*
 * Displays one location chapter's HTML in a WebView. The HTML comes from a serialized Chapter in
 * the fragment arguments and may be Base64-encoded and deflate-compressed. An author logo and
 * byline sit above the page, and taps on the logo or on links inside the page open their target
 * through an ACTION_VIEW intent. Calling clearCache() makes the next created view clear the
 * WebView cache once.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Chapter;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class LocationChapterFragment extends AbstractFragment {

	public static final String INTENT_KEY_LOCATION_CHAPTER =
			"LocationChapterActivity_Chapter";

	public static final String INTENT_KEY_BASE64_DEFLATE =
			"LocationChapterActivity_B64_Deflate";

	public static final int WIKIPEDIA_AUTHOR_ID = 10;

	/**
	 * Static and shared by all instances. onCreateView reads it and resets it, so one request
	 * clears the cache for the next view only.
	 */
	private static volatile boolean clearCache;

	private float mDefaultPadding;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.location_chapter_layout;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mDefaultPadding = getResources().getDimensionPixelSize(R.dimen.padding_quarter);

		Chapter chapter = (Chapter) getArguments().getSerializable(INTENT_KEY_LOCATION_CHAPTER);

		decorateAuthorLogo(chapter);

		WebView content = (WebView) findViewById(R.id.location_chapter_view__content);

		if (clearCache) {
			setClearCache(false);

			content.clearCache(true);
		}

		content.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));

		// JavaScript must stay enabled because the padding script run in OfflineWebViewClient
		// depends on it.
		content.getSettings().setAllowFileAccess(false);

		content.getSettings().setJavaScriptEnabled(true);

		content.setOnClickListener(this);

		content.setWebViewClient(new OfflineWebViewClient());

		String htmlData = chapter.getChapterText();

		// If decompression fails, an error dialog is shown and the undecoded text is loaded as it
		// is.
		if (getArguments().getBoolean(INTENT_KEY_BASE64_DEFLATE, false)) {
			try {
				htmlData = uncompressBase64Deflated(htmlData);
			} catch (Exception e) { // NOSONAR: logging
				TwLog.e(getClass(), "corrupt data, could not decompress chapter:" + chapter, e);
				getDialogManager().showError(getString(R.string.common_corrupt_data));
			}
		}

		// The fixed local base URL resolves relative references in the HTML. Links clicked inside
		// the page are handled by OfflineWebViewClient.
		content.loadDataWithBaseURL("http://localhost/", htmlData, "text/html", "utf-8", null);

		return mContentView;
	}

	@Override
	public void onStart() {

		super.onStart();

		// notify analytics about view change
		AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}

	/**
	 * Decodes the Base64 text, then inflates zlib-format data in 1024-byte steps into a buffer.
	 * The buffer becomes a String in the platform default charset.
	 */
	private String uncompressBase64Deflated(String base64) throws DataFormatException, Base64DecoderException {
		// Decompressor
		byte[] in = Base64.decode(base64);
		Inflater infl = new Inflater();
		try {
			infl.setInput(in);
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] tempOut = new byte[1024];

			// This is the main loop for decompression
			for (;;) {
				if (infl.finished()) {
					// Finished, exit loop
					break;
				}
				// Decompress the data
				int resultLength = infl.inflate(tempOut, 0, 1024);
				// truncated data or a missing dictionary would otherwise loop forever
				if (resultLength == 0 && (infl.needsInput() || infl.needsDictionary())) {
					throw new DataFormatException("incomplete deflate data");
				}
				result.write(tempOut, 0, resultLength);
			}
			return result.toString();
		} finally {
			// end frees the inflater's native memory on every path, including thrown errors.
			infl.end();
		}
	}

	private void decorateAuthorLogo(Chapter chapter) {
		ImageView authorLogo = (ImageView) findViewById(R.id.location_chapter_view__author_img);
		TextView by = (TextView) findViewById(R.id.location_chapter_view__by);

		// A resource flag decides whether the author block is shown. When it is off, the logo and
		// byline are cleared.
		if(getResources().getBoolean(R.bool.showEssentialsAndFeedsAuthor)) {

			int authorImageId = DecorationHelper.authorImageResourceForAuthorId(chapter.getAuthorId());

			LinearLayout authorLayout = (LinearLayout) findViewById(R.id.location_chapter_author_container);
			authorLayout.setBackgroundColor(getPrimaryColor());
			// R.drawable.empty marks an author without an image, and the whole author container is
			// hidden in that case. The click tag below is still set.
			if (authorImageId != R.drawable.empty) {
				authorLogo.setImageResource(authorImageId);
			} else {
				authorLayout.setVisibility(View.GONE);
			}

			authorLogo.setOnClickListener(this);

			try {
				// The chapter URL, stored as the logo's tag, is what onClick opens. A parse
				// failure only logs and leaves no tag, so a tap then falls through to the
				// superclass.
				authorLogo.setTag(Uri.parse(chapter.getUrl()));
			} catch (Exception e) { // NOSONAR: logging
				TwLog.w(getClass(), "chapter has no real url:" + chapter.getUrl(), e);
			}

			if (chapter.getAuthorId() == WIKIPEDIA_AUTHOR_ID) {
				by.setText(R.string.common_license_creative_commons);
			}

		} else {
			authorLogo.setImageDrawable(null);
			by.setText("");
		}
	}

	private void openLink(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only views tagged with a Uri open links; every other click goes to the superclass
		// handler.
		if (v.getTag() instanceof Uri) {
			try {
				openLink((Uri) v.getTag());
			} catch(Exception e) { // NOSONAR: logging
				TwLog.w(getClass(), "chapter has no real url:" + v.getTag(), e);
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * All four sides use the quarter padding read in onCreateView. The page-finished script
	 * applies them, and subclasses can override each side.
	 */
	protected float getPaddingTop() {
		return mDefaultPadding;
	}

	protected float getPaddingBottom() {
		return mDefaultPadding;
	}

	protected float getPaddingLeft() {
		return mDefaultPadding;
	}

	protected float getPaddingRight() {
		return mDefaultPadding;
	}

	private static synchronized void setClearCache(boolean clearCache) {
		LocationChapterFragment.clearCache = clearCache;
	}

	public static void clearCache() {
		setClearCache(true);
	}

	private final class OfflineWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			// Pads the page body after each load, skipped once the fragment is detached or its
			// view destroyed. For example, a padding of 8 yields the CSS value '8.0px 8.0px 8.0px
			// 8.0px', because float concatenation keeps the decimal.
			if (!isViewDestroyed() && isAdded()) {
				view.loadUrl("javascript:(function(){ document.body.style.padding = '"
						+ getPaddingTop() + "px "
						+ getPaddingRight() + "px "
						+ getPaddingBottom() + "px "
						+ getPaddingLeft() + "px'})();");
			}
		}

		/**
		 * Returning true hands every navigation to an outside viewer, so the WebView itself never
		 * leaves the chapter page. A failure to open the link is only logged.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try {
				openLink(Uri.parse(url));
			} catch (Exception e) { // NOSONAR: logging
				TwLog.w(getClass(), "could not open url:" + url, e);
			}
			return true;
		}
	}
}

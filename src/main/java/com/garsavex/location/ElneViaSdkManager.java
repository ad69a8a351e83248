/*
 * Wraps the elnevia SDK as one lazily created shared instance that converts three-word addresses,
 * coordinates and typed text into ElneViaAddress values. initialize starts an asynchronous SDK
 * load for a language and clears any earlier instance, so the load callback must fire before
 * lookups return results. A generation counter lets only the newest load's instance be stored.
 * Each lookup first checks that an SDK is present and that its input is valid, then maps the SDK's
 * positions, blends or suggestions to ElneViaAddress with a BoundingBox.
 */
package com.garsavex.location;

import android.content.Context;
import android.location.Location;

import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Language;
import com.elnevia.apiinstance.Blend;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.autosuggest.clip.ClipBBox;
import com.elnevia.autosuggest.clip.ClipNone;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;

import java.util.Collections;
import java.util.List;

/**
 * Process-wide wrapper around the elnevia SDK. Every lookup returns ElneViaAddress.EMPTY or
 * an empty list until an SDK instance has loaded.
 */
public class ElneViaSdkManager {

	/**
	 * The holder idiom makes the JVM's class initialization create INSTANCE exactly once, on the
	 * first getInstance call.
	 */
	private static final class LazyHolder {
		private static final ElneViaSdkManager INSTANCE = new ElneViaSdkManager();
	}

	/**
	 * Volatile so lookups on other threads see the instance written by the load callback; null
	 * before initialize, while loading and after a failed load.
	 */
	private volatile W3wAndroidSDK sdk;
	/**
	 * Read and written only inside synchronized blocks on this object; it counts initialize calls
	 * so late callbacks can be recognised.
	 */
	private int loadGeneration;

	public static ElneViaSdkManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	public void initialize(Context context, final Language language) {
		final int generation;
		synchronized (this) {
			// Clearing sdk here makes lookups return empty results until the new language's
			// instance loads, instead of answering with the previous one.
			generation = ++loadGeneration;
			sdk = null;
		}

		new W3wAndroidSDKFactory(context, language.getKey(), new W3wLoadedListener() {
			@Override
			public void loaded(W3wAndroidSDK w3wInstance) {
				synchronized (ElneViaSdkManager.this) {
					// Drops a stale load: if initialize ran again before this callback, for
					// example loading generation 1 while loadGeneration is already 2, this
					// instance is never stored.
					if (generation != loadGeneration) {
						return;
					}
					sdk = w3wInstance;
				}

				TwLog.i(getClass(), "Initialized ElneVia with language: " + language.getKey());
			}

			@Override
			public void fail(Exception error) {
				// On failure sdk stays null, so every lookup keeps returning EMPTY or an empty
				// list.
				TwLog.e(getClass(), "Failed to initialize ElneVia SDK with language: " + language.getKey(), error);
			}
		}).init();
	}


	private boolean isSdkInitialized() {
		if (sdk == null) {
			TwLog.w(getClass(), "ElneVia SDK not initialized yet!");
			return false;
		}

		return true;
	}


	/**
	 * Treats exactly (0, 0) as no position: (0, 5) passes, (0, 0) does not.
	 */
	private static boolean areCoordinatesValid(double latitude, double longitude) {
		return latitude != 0 || longitude != 0;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	private static boolean areCoordinatesValid(Location location) {
		// A null location counts as invalid, so callers may pass a missing fix.
		if (location == null) {
			return false;
		}

		return location.getLatitude() != 0 || location.getLongitude() != 0;
	}


	public ElneViaAddress forwardGeocode(String elneVia) {
		if (!isSdkInitialized() || !ElneViaAddress.isFormatValid(elneVia)) {
			return ElneViaAddress.EMPTY;
		}

		W3wPosition w3wLatLng = sdk.forwardGeocode(elneVia);

		// The SDK's north-east and south-west corners are ordered with min and max, giving min
		// latitude, max latitude, min longitude, max longitude; for example neLat 52.1 and swLat
		// 52.0 become 52.0 and 52.1. Nearest place and country are left empty.
		return w3wLatLng != null
			   ? new ElneViaAddress(w3wLatLng.threeWordAddr,
									   new BoundingBox(Math.min(w3wLatLng.neLat, w3wLatLng.swLat), Math.max(w3wLatLng.neLat, w3wLatLng.swLat),
													   Math.min(w3wLatLng.neLng, w3wLatLng.swLng), Math.max(w3wLatLng.neLng, w3wLatLng.swLng)),
									   "",
									   "")
			   : ElneViaAddress.EMPTY;
	}


	public ElneViaAddress reverseGeocode(Location location) {
		return !isSdkInitialized() || !areCoordinatesValid(location)
			   ? ElneViaAddress.EMPTY
			   : reverseGeocode(location.getLatitude(), location.getLongitude());
	}

	public ElneViaAddress reverseGeocode(double latitude, double longitude) {
		if (!isSdkInitialized() || !areCoordinatesValid(latitude, longitude)) {
			return ElneViaAddress.EMPTY;
		}

		W3wPosition w3wLatLng = sdk.reverseGeocode(new LatLng(latitude, longitude));

		return w3wLatLng != null
			   ? new ElneViaAddress(w3wLatLng.threeWordAddr,
									   new BoundingBox(Math.min(w3wLatLng.neLat, w3wLatLng.swLat), Math.max(w3wLatLng.neLat, w3wLatLng.swLat),
													   Math.min(w3wLatLng.neLng, w3wLatLng.swLng), Math.max(w3wLatLng.neLng, w3wLatLng.swLng)),
									   "",
									   "")
			   : ElneViaAddress.EMPTY;
	}


	public List<ElneViaAddress> standardBlend(String textInput, Location focus) {
		if (!isSdkInitialized() || !ElneViaAddress.isFormatValid(textInput)) {
			return Collections.emptyList();
		}

		// A null focus or a focus at (0, 0) falls back to the unfocused blend call.
		List<Blend> autoSuggestBlends = areCoordinatesValid(focus)
										? sdk.standardBlend(textInput, new LatLng(focus.getLatitude(), focus.getLongitude()))
										: sdk.standardBlend(textInput);

		return CollectionUtils.map(autoSuggestBlends, new Mapper<Blend, ElneViaAddress>() {
			@Override
			public ElneViaAddress apply(Blend blend) {
				// Each blend is a single point, so the box repeats its latitude and its longitude
				// and has zero size.
				return new ElneViaAddress(blend.threeWordAddress,
											 new BoundingBox(blend.latLng.lat, blend.latLng.lat, blend.latLng.lng, blend.latLng.lng),
											 blend.nearestPlace,
											 blend.country);
			}
		});
	}


	public List<ElneViaAddress> autoSuggest(String textInput, Location focus, BoundingBox clip) {
		// Uses a default limit of 10 suggestions.
		return autoSuggest(textInput, focus, clip, 10);
	}

	public List<ElneViaAddress> autoSuggest(String textInput, Location focus, BoundingBox clip, int limit) {
		if (!isSdkInitialized() || !ElneViaAddress.isFormatValid(textInput)) {
			return Collections.emptyList();
		}

		// ClipBBox receives the maximum latitude and longitude first, then the minimums; a null
		// clip means ClipNone, so results are not restricted to an area.
		IClip clippedArea = clip != null
							? new ClipBBox(clip.getMaximumLatitude(), clip.getMaximumLongitude(),
										   clip.getMinimumLatitude(), clip.getMinimumLongitude())
							: new ClipNone();

		// An invalid or missing focus is passed to the SDK as a null LatLng.
		List<Suggestion> autoSuggestions = sdk.autosuggest(textInput,
														   areCoordinatesValid(focus)
														   ? new LatLng(focus.getLatitude(), focus.getLongitude())
														   : null,
														   clippedArea,
														   limit);

		return CollectionUtils.map(autoSuggestions, new Mapper<Suggestion, ElneViaAddress>() {
			@Override
			public ElneViaAddress apply(Suggestion suggestion) {
				return new ElneViaAddress(suggestion.words,
											 new BoundingBox(suggestion.latLng.lat, suggestion.latLng.lat, suggestion.latLng.lng, suggestion.latLng.lng),
											 suggestion.nearestPlaceName,
											 suggestion.country);
			}
		});
	}
}

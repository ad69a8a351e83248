package com.elnevia.sdk.android;

import com.elnevia.apiinstance.Blend;
import com.elnevia.apiinstance.ResourceApiInstance;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * The offline SDK for one loaded language. Lookups that fail (an address that is not one, a
 * position outside the data) give null or an empty list.
 */
public class W3wAndroidSDK {
  private final ResourceApiInstance api;
  private final String language;

  W3wAndroidSDK(ResourceApiInstance api) {
    this.api = api;
    this.language = api.getLanguage();
  }

  /** The square of a three-word address, or null. */
  public W3wPosition forwardGeocode(String words) {
    try {
      return api.getPosition(words);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The square (and its address) that contains a position, or null. */
  public W3wPosition reverseGeocode(LatLng position) {
    try {
      return api.toPosition(position, language);
    } catch (RuntimeException e) {
      return null;
    }
  }

  public List<Blend> standardBlend(String text) {
    try {
      return api.getBlends(text, language);
    } catch (RuntimeException e) {
      return Collections.emptyList();
    }
  }

  public List<Blend> standardBlend(String text, LatLng focus) {
    try {
      return api.getBlendsNear(text, focus, language);
    } catch (RuntimeException e) {
      return Collections.emptyList();
    }
  }

  /** Addresses close to a (partly typed) one, nearest the focus first if there is one. */
  public List<Suggestion> autosuggest(String text, LatLng focus, IClip clip, int limit) {
    try {
      return api.autosuggestWithLimit(text, language, focus, clip, limit);
    } catch (RuntimeException e) {
      return Collections.emptyList();
    }
  }
}

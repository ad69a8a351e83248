package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/**
 * One entry of a blend list: an address with its position, nearest place and country, and the
 * distance to the focus in km. A blend made from a position alone has no country or place yet.
 */
public class Blend {
  public final String threeWordAddress;
  public final LatLng latLng;
  public final String nearestPlace;
  public final String country;
  public final String lang;
  public final double distanceInKM;

  private Blend(String threeWordAddress, LatLng latLng, String nearestPlace, String country, String lang, double distanceInKM) {
    this.threeWordAddress = threeWordAddress;
    this.latLng = latLng;
    this.nearestPlace = nearestPlace;
    this.country = country;
    this.lang = lang;
    this.distanceInKM = distanceInKM;
  }

  public Blend(W3wPosition position) {
    this(position.threeWordAddr, position.centreLatLng, null, null, position.lang, 0);
  }

  public Blend(Suggestion suggestion, W3wPosition position) {
    this(suggestion, position.lang);
  }

  /** distanceMeters: from the focus to the square. */
  public Blend(Suggestion suggestion, W3wPosition position, double distanceMeters) {
    this(suggestion, position.lang, distanceMeters);
  }

  public Blend(Suggestion suggestion, String lang) {
    this(suggestion.words, suggestion.latLng, suggestion.nearestPlaceName, suggestion.country, lang, suggestion.distanceToFocusKm);
  }

  /** distanceMeters: from the focus to the square. */
  public Blend(Suggestion suggestion, String lang, double distanceMeters) {
    this(suggestion.words, suggestion.latLng, suggestion.nearestPlaceName, suggestion.country, lang, distanceMeters / 1000);
  }
}

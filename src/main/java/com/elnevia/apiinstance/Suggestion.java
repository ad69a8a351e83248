package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/**
 * An autosuggest result: the address, its square's centre, the match score, the distance to the
 * focus (km, 0 without a focus), and the country code and nearest place of the square.
 */
public class Suggestion {
  public final String words;
  public final LatLng latLng;
  public final double similarity;
  public final double distanceToFocusKm;
  public final String country;
  public final String nearestPlaceName;

  public Suggestion(String words, LatLng latLng, double similarity, double distanceToFocusKm,
                    String country, String nearestPlaceName) {
    this.words = words;
    this.latLng = latLng;
    this.similarity = similarity;
    this.distanceToFocusKm = distanceToFocusKm;
    this.country = country;
    this.nearestPlaceName = nearestPlaceName;
  }
}

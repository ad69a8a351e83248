package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * Keeps positions inside a box (edges included). The maximum latitude and longitude come first.
 */
public class ClipBBox implements IClip {
  private final double maxLat;
  private final double maxLng;
  private final double minLat;
  private final double minLng;

  public ClipBBox(double maxLat, double maxLng, double minLat, double minLng) {
    this.maxLat = maxLat;
    this.maxLng = maxLng;
    this.minLat = minLat;
    this.minLng = minLng;
  }

  @Override
  public boolean keep(LatLng position) {
    return position.lat >= minLat && position.lat <= maxLat && position.lng >= minLng && position.lng <= maxLng;
  }
}

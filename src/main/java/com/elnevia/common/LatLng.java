/*
 * Immutable pair with no range checks, so any double is stored.
 */
package com.elnevia.common;

/**
 * A position in degrees.
 */
public class LatLng {
  public final double lat;
  public final double lng;

  public LatLng(double lat, double lng) {
    this.lat = lat;
    this.lng = lng;
  }
}

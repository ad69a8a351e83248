/*
 * Immutable value holding a square's address, its language, its centre and its corner bounds, all
 * in public final fields.
 */
package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/**
 * A square with its three-word address: centre and south-west / north-east corners.
 */
public class W3wPosition {
  public final String threeWordAddr;
  public final LatLng centreLatLng;
  public final String lang;
  public final double swLat;
  public final double swLng;
  public final double neLat;
  public final double neLng;

  /**
   * The edges arrive as south, west, north, east and are stored as the south-west and north-east
   * corners.
   */
  public W3wPosition(String threeWordAddr, LatLng centreLatLng, String lang,
                     double south, double west, double north, double east) {
    this.threeWordAddr = threeWordAddr;
    this.centreLatLng = centreLatLng;
    this.lang = lang;
    this.swLat = south;
    this.swLng = west;
    this.neLat = north;
    this.neLng = east;
  }
}

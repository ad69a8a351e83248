/*
 * Holds one square: a 1/24-degree cell, given by its longitude and latitude indexes, plus a
 * position inside that cell. The latitude step is 1/1546 of a cell and the longitude step is
 * 1/cellWidth. The getters convert it back to degrees rounded to six places.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

/**
 * A cell of the grid, given by its longitude and latitude indexes and the offsets inside them.
 */
@SuppressWarnings("Duplicates")
public final class GridSquare {

  private final int lngIndex;
  private final int latIndex;
  private final int lngOffset;
  private final int latOffset;
  private final int cellWidth;

  public GridSquare(int lngIndex, int latIndex, int lngOffset, int latOffset, int cellWidth) {
    this.lngIndex = lngIndex;
    this.latIndex = latIndex;
    this.lngOffset = lngOffset;
    this.latOffset = latOffset;
    this.cellWidth = cellWidth;
  }

  /**
   * The centre adds half a step on both axes. For example, lngIndex 4320, lngOffset 370 and
   * cellWidth 1545 give a longitude of 0.009992.
   */
  public final LatLng getCenter() {
    double lng = ((double) lngIndex + (0.5 + lngOffset) / cellWidth) / 24.0 - 180;
    double lat = ((double) latIndex + (0.5 + latOffset) / 1546.0) / 24.0 - 90;
    return new LatLng(CoordinateConverter.round6(lat), CoordinateConverter.round6(lng));
  }

  public final double getSouth() {
    return CoordinateConverter.round6(((double) latIndex + (double) latOffset / 1546.0) / 24.0 - 90);
  }

  public final double getWest() {
    return CoordinateConverter.round6(((double) lngIndex + (double) lngOffset / cellWidth) / 24.0 - 180);
  }

  /**
   * North and east use offset + 1, so each square spans exactly one step from its south-west
   * corner.
   */
  public final double getNorth() {
    return CoordinateConverter.round6(((double) latIndex + (latOffset + 1.0) / 1546.0) / 24.0 - 90);
  }

  public final double getEast() {
    return CoordinateConverter.round6(((double) lngIndex + (lngOffset + 1.0) / cellWidth) / 24.0 - 180);
  }
}

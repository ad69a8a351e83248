/*
 * Holds a distance filter as a fraction of the largest slider range, so one stored option works in
 * both unit systems. getRangeMeters turns the fraction back into meters against either the metric
 * or the imperial maximum.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.helpers.DistanceUnit;

public class DistanceFilterOption implements PlaceFilterOption {
  public static final int MINIMUM_RANGE_METERS = 100;
  public static final int MAXIMUM_RANGE_METERS = 1500;
  public static final int RANGE_STEP_SIZE_METERS = 5;
  public static final int MINIMUM_RANGE_FEET = 300;
  public static final int MAXIMUM_RANGE_FEET = 5280; // 1 mile
  public static final int RANGE_STEP_SIZE_FEET = 20;
  /**
   * A fraction of 1 selects the full maximum range.
   */
  public static final DistanceFilterOption DEFAULT = new DistanceFilterOption(1);

  public final double fractionOfMax;

  public DistanceFilterOption(double fractionOfMax) {
    // Rounds to four decimals, e.g. 0.45678 becomes 0.4568, so equals treats slider positions that
    // differ only in float noise as the same option.
    this.fractionOfMax = Math.round(fractionOfMax * 10000) / 10000.0;
  }

  /**
   * With useMetricAsBase false the maximum is 5280 feet converted to meters, so a fraction of 0.5
   * gives half a mile in meters instead of 750 m.
   */
  public double getRangeMeters(boolean useMetricAsBase) {
    double maxRangeMeters = useMetricAsBase
      ? MAXIMUM_RANGE_METERS
      : DistanceUnit.METERS.convert(MAXIMUM_RANGE_FEET, DistanceUnit.FEET);

    return maxRangeMeters * fractionOfMax;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DistanceFilterOption that = (DistanceFilterOption) o;

    return Double.compare(that.fractionOfMax, fractionOfMax) == 0;

  }

  @Override
  public int hashCode() {
    long temp = Double.doubleToLongBits(fractionOfMax);
    return (int) (temp ^ (temp >>> 32));
  }

  @Override
  public String toString() {
    return "DistanceFilterOption{" +
      "fractionOfMax=" + fractionOfMax +
      '}';
  }
}

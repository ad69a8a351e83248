package com.garsavex.helpers;

/**
 * Units of length. Like {@link java.util.concurrent.TimeUnit}, a unit converts values given in
 * another unit into itself, e.g. {@code METERS.convert(5280, FEET)} gives 1609.344.
 */
public enum DistanceUnit
{
	METERS(1),
	KILOMETERS(1000),
	FEET(0.3048),
	MILES(1609.344);

	private final double mMeters;

	DistanceUnit(double meters)
	{
		mMeters = meters;
	}

	/**
	 * @param value  a distance in the source unit.
	 * @param source the unit of the value.
	 * @return the distance in this unit.
	 */
	public double convert(double value, DistanceUnit source)
	{
		return value * source.mMeters / mMeters;
	}
}

package com.garsavex.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Formats distances for display, e.g. "350 m" or "1.2 km".
 * <p/>
 * A value is shown in the unit of the largest threshold it reaches, rounded to that threshold's number of decimal places.
 * The US locale uses feet and miles, every other locale meters and kilometers.
 */
public class DistanceFormatter
{
	/**
	 * Largest threshold first, so format() takes the first one the value reaches.
	 */
	private final DistanceFormatterThreshold[] mThresholds;

	private DistanceFormatter(DistanceFormatterThreshold... thresholdsLargestFirst)
	{
		mThresholds = thresholdsLargestFirst;
	}

	public static DistanceFormatter getDefaultForLocale(Locale locale)
	{
		if(Locale.US.getCountry().equals(locale.getCountry()))
		{
			// E.g. 300 ft, then 0.1 mi from 528 ft on.
			return new DistanceFormatter(
					new DistanceFormatterThreshold(0.1, DistanceUnit.MILES, 1),
					new DistanceFormatterThreshold(0, DistanceUnit.FEET, 0));
		}

		// E.g. 999 m, then 1.0 km.
		return new DistanceFormatter(
				new DistanceFormatterThreshold(1, DistanceUnit.KILOMETERS, 1),
				new DistanceFormatterThreshold(0, DistanceUnit.METERS, 0));
	}

	/**
	 * @param value a distance to format.
	 * @param unit  the unit of the supplied distance.
	 * @return the formatted distance with its unit symbol.
	 */
	public String format(double value, DistanceUnit unit)
	{
		DistanceFormatterThreshold threshold = mThresholds[mThresholds.length - 1];

		for(DistanceFormatterThreshold candidate : mThresholds)
		{
			if(candidate.mUnit.convert(value, unit) >= candidate.mValue)
			{
				threshold = candidate;
				break;
			}
		}

		return BigDecimal.valueOf(threshold.mUnit.convert(value, unit)).setScale(threshold.mDecimalPlaces, RoundingMode.HALF_UP)
				+ " " + getUnitSymbol(threshold.mUnit);
	}

	private static String getUnitSymbol(DistanceUnit unit)
	{
		switch(unit)
		{
			case METERS:
				return "m";
			case KILOMETERS:
				return "km";
			case FEET:
				return "ft";
			case MILES:
				return "mi";
			default:
				throw new IllegalArgumentException("Unhandled unit: " + unit);
		}
	}

	private static class DistanceFormatterThreshold
	{
		private final double mValue;
		private final DistanceUnit mUnit;
		private final int mDecimalPlaces;

		private DistanceFormatterThreshold(double startValue, DistanceUnit inUnit, int decimalPlaces)
		{
			mValue = startValue;
			mUnit = inUnit;
			mDecimalPlaces = decimalPlaces;
		}
	}
}

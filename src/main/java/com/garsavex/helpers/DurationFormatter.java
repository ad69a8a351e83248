/*
 * Turns a non-negative duration into a number followed by a unit symbol, choosing the unit from a
 * list of thresholds. The Builder collects thresholds, each made of a start value, a TimeUnit and
 * a count of decimal places, and passes its list to the constructor. The constructor sorts that
 * list in place by start value converted to the smallest unit in use. format walks the sorted
 * list, converts the value into each threshold's unit with the fraction kept, and floors the first
 * match to that threshold's decimal places. Sub-second symbols are fixed strings, while seconds
 * and larger units come from the Context's string resources.
 */
package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Formats duration with the given accuracy.
 * <p/>
 * A value is shown in the unit of the largest threshold it reaches, rounded down to that threshold's number of decimal places.
 * i.e. with the default thresholds (seconds, 1 minute, 1 hour, 1 day) 3900 seconds are shown in hours with 1 decimal place.
 */
public class DurationFormatter
{
	private final Context context;

	private final List<DurationFormatterThreshold> mThresholds;

	private DurationFormatter(List<DurationFormatterThreshold> thresholds, Context context)
	{
		this.context = context;

		mThresholds = thresholds;

		//sort the thresholds by their start value converted to the smallest unit in use
		Set<TimeUnit> availableUnits = new HashSet<TimeUnit>();

		for(DurationFormatterThreshold threshold : thresholds)
		{
			availableUnits.add(threshold.getTimeUnit());
		}

		// TimeUnit.values() runs in declaration order, from nanoseconds up to days, and retainAll
		// keeps that order, so element 0 is the smallest unit any threshold uses.
		ArrayList<TimeUnit> availableUnitsBySizeAscending = new ArrayList<TimeUnit>(Arrays.asList(TimeUnit.values()));

		availableUnitsBySizeAscending.retainAll(availableUnits);

		// Converting every start value to that smallest unit makes thresholds in different units
		// comparable: with seconds in use, a 1-hour threshold sorts as 3600 and a 1-minute one as
		// 60. format stops at the first threshold reached, so this order decides which unit is
		// shown.
		Collections.sort(mThresholds, ComparatorFactory.newDoubleComparator(new ThresholdConvertedValueExtractor(availableUnitsBySizeAscending.get(0)), false));
	}

	/**
	 * @param value a value to format.
	 * @param unit  the unit to format the supplied value in.
	 * @return a string with the formatted duration.
	 */
	public String format(long value, TimeUnit unit)
	{
		// Stays null only when no threshold is reached. A formatter made by Builder always holds a
		// threshold with start value 0, which any accepted value reaches.
		String result = null;

		if(value < 0)
		{
			throw new IllegalArgumentException("Value must be positive!");
		}

		if(unit == null)
		{
			throw new IllegalArgumentException("Unit must not be null!");
		}

		for(DurationFormatterThreshold threshold : mThresholds)
		{
			double converted = threshold.getTimeUnit().convert(value, unit);

			// Gives the number of source units in one threshold unit, for example 3600 for seconds
			// to hours. It is 0 when the threshold unit is finer than the source unit, and the
			// fraction step is skipped because that conversion is already whole.
			long unitsPerThresholdUnit = unit.convert(1, threshold.getTimeUnit());
			if(unitsPerThresholdUnit > 0)
			{
				// Adds back the part that TimeUnit.convert truncated, as a fraction. For 3900
				// seconds in hours, the truncated conversion gives 1 hour, 3900 minus 3600 leaves
				// 300, and 300 / 3600 lifts the result to about 1.083.
				converted += (value - unit.convert((long) converted, threshold.getTimeUnit())) / (double) unitsPerThresholdUnit;
			}

			// A threshold counts as reached at its start value, not only above it. The match is
			// floored to the threshold's decimal places, so 1.083 with one place becomes 1.0 and
			// is never rounded up.
			if(converted >= threshold.getValue())
			{
				//yes, we're returning a value in this unit
				result = BigDecimal.valueOf(converted).setScale(threshold.getDecimalPlaces(), BigDecimal.ROUND_FLOOR) + " " + getUnitSymbol(threshold.getTimeUnit());
				break;
			}
		}

		return result;
	}

	private String getUnitSymbol(TimeUnit unit)
	{
		String unitTxt;

		switch(unit) {
			case NANOSECONDS:
				unitTxt = "ns";
				break;
			case MICROSECONDS:
				unitTxt = "\u03BCs";
				break;
			case MILLISECONDS:
				unitTxt = "ms";
				break;
			case SECONDS:
				unitTxt = context.getString(R.string.seconds_short);
				break;
			case MINUTES:
				unitTxt = context.getString(R.string.minutes_short);
				break;
			case HOURS:
				unitTxt = context.getString(R.string.hours_short);
				break;
			case DAYS:
				unitTxt = context.getString(R.string.days_short);
				break;
			default:

				throw new IllegalArgumentException("Unhandled unit: " + unit);
		}

		return unitTxt;
	}

	public static DurationFormatter getDefault(Context context)
	{
		return new Builder(TimeUnit.SECONDS, 0, context)
				.addThreshold(1, TimeUnit.MINUTES, 0)
				.addThreshold(1, TimeUnit.HOURS, 1)
				.addThreshold(1, TimeUnit.DAYS, 1)
				.build();
	}

	private static class ThresholdConvertedValueExtractor implements DoublePropertyExtractor<DurationFormatterThreshold>
	{
		private TimeUnit mSmallestUnit;

		private ThresholdConvertedValueExtractor(TimeUnit smallestUnit)
		{
			mSmallestUnit = smallestUnit;
		}

		@Override
		public double extract(DurationFormatterThreshold object)
		{
			return mSmallestUnit.convert(object.getValue(), object.getTimeUnit());
		}
	}

	/**
	 * Holds one choice of unit, used by format once a value reaches mValue. The constructor
	 * accepts only a non-null unit, a start value of 0 or more and 0 to 4 decimal places, and
	 * throws IllegalArgumentException otherwise.
	 */
	private static class DurationFormatterThreshold
	{
		private TimeUnit mTimeUnit;
		private long mValue;
		private int mDecimalPlaces;

		private DurationFormatterThreshold(long startValue, TimeUnit inUnit, int decimalPlaces)
		{
			if(inUnit == null)
			{
				throw new IllegalArgumentException("Must specify a TimeUnit for the threshold!");
			}

			if(startValue < 0)
			{
				throw new IllegalArgumentException("The minimum allowed threshold start value is 0!");
			}

			if(decimalPlaces < 0 || decimalPlaces > 4)
			{
				throw new IllegalArgumentException("The supported number of decimal places is 0..4!");
			}

			mTimeUnit = inUnit;
			mValue = startValue;
			mDecimalPlaces = decimalPlaces;
		}

		public TimeUnit getTimeUnit()
		{
			return mTimeUnit;
		}

		public long getValue()
		{
			return mValue;
		}

		public int getDecimalPlaces()
		{
			return mDecimalPlaces;
		}

		@Override
		public boolean equals(Object o)
		{
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;

			DurationFormatterThreshold that = (DurationFormatterThreshold) o;

			if(Double.compare(that.mValue, mValue) != 0) return false;
			if(mDecimalPlaces != that.mDecimalPlaces) return false;
			if(mTimeUnit != that.mTimeUnit) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result;
			long temp;
			temp = Double.doubleToLongBits(mValue);
			result = (int) (temp ^ (temp >>> 32));
			result = 31 * result + mTimeUnit.hashCode();
			result = 31 * result + mDecimalPlaces;
			return result;
		}

		@Override
		public String toString()
		{
			return "DistanceFormatterThreshold{" +
					"mValue=" + mValue +
					", mTimeUnit=" + mTimeUnit +
					", mDecimalPlaces=" + mDecimalPlaces +
					'}';
		}
	}

	public static class Builder
	{
		private final Context context;
		private List<DurationFormatterThreshold> mThresholds;

		private Builder(Context context)
		{
			this.context = context;
			mThresholds = new ArrayList<DurationFormatterThreshold>();
		}

		public Builder(TimeUnit minUnit, int decimalPlacesForMinUnit, Context context)
		{
			this(context);

			addThreshold(0, minUnit, decimalPlacesForMinUnit);
		}

		public Builder addThreshold(long valueToBeExceeded, TimeUnit unit, int decimalPlaces)
		{
			mThresholds.add(new DurationFormatterThreshold(valueToBeExceeded, unit, decimalPlaces));

			return this;
		}

		public DurationFormatter build()
		{
			if(mThresholds == null)
			{
				throw new IllegalStateException("Already built, please use a new Builder!");
			}

			DurationFormatter formatter = new DurationFormatter(mThresholds, context);
			// The formatter now owns and sorts this same list, so the Builder drops its reference.
			// A second build therefore throws IllegalStateException.
			mThresholds = null;
			return formatter;
		}
	}
}

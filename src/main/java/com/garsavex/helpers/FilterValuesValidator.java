/*
 * Checks that filter values given as strings parse as ints inside fixed inclusive ranges, one
 * range per filter kind as set by the constants. For a null or non-numeric string,
 * Integer.parseInt throws NumberFormatException, which each method logs and turns into false.
 */
package com.garsavex.helpers;

/**
 * Contains business logic for validation of values displayed in filters.
 */
public class FilterValuesValidator
{
	public static final int PRICE_LEVEL_MIN = 1;
	public static final int PRICE_LEVEL_MAX = 3;
	public static final int CLASSIFICATION_STARS_MIN = 1;
	public static final int CLASSIFICATION_STARS_MAX = 5;

	public static final int TOUR_DURATION_MIN = 1;
	public static final int TOUR_DURATION_MAX = 4;
	public static final int TOUR_PRICE_MIN = 0;
	public static final int TOUR_PRICE_MAX = 5;

	/**
	 * Accepts "1" through "3": "3" passes, while "0" and "4" fail.
	 */
	public static boolean isPriceLevel(String priceLevelStr)
	{
		boolean result = true;
		try
		{
			int priceLevel = Integer.parseInt(priceLevelStr);
			if(priceLevel < PRICE_LEVEL_MIN || priceLevel > PRICE_LEVEL_MAX)
			{
				result = false;
			}
		}
		catch(NumberFormatException e)
		{
			TwLog.e(FilterValuesValidator.class, "Invalid price level: " + priceLevelStr, e);
			result = false;
		}
		return result;
	}

	/**
	 * Accepts 1 to 5 stars inclusive: "5" passes and "6" fails.
	 */
	public static boolean isStarRatingValue(String stars)
	{
		boolean result = true;
		try
		{
			int starCount = Integer.parseInt(stars);
			if(starCount < CLASSIFICATION_STARS_MIN || starCount > CLASSIFICATION_STARS_MAX)
			{
				result = false;
			}
		}
		catch(NumberFormatException e)
		{
			TwLog.e(FilterValuesValidator.class, "Invalid star rating: " + stars, e);
			result = false;
		}
		return result;
	}

	public static boolean isValidTourDuration(String durationLevelStr)
	{
		boolean result = true;
		try
		{
			int durationLevel = Integer.parseInt(durationLevelStr);
			if(durationLevel < TOUR_DURATION_MIN || durationLevel > TOUR_DURATION_MAX)
			{
				result = false;
			}
		}
		catch(NumberFormatException e)
		{
			TwLog.e(FilterValuesValidator.class, "Invalid tour duration : " + durationLevelStr, e);
			result = false;
		}
		return result;
	}

	/**
	 * Unlike the other checks, this range starts at 0, so "0" through "5" pass. The result starts
	 * false and is set to true only inside the range.
	 */
	public static boolean isValidTourPrice(String priceString)
	{
		boolean result = false;
		try
		{
			int price = Integer.parseInt(priceString);
			if(price < TOUR_PRICE_MIN || price > TOUR_PRICE_MAX)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		catch(NumberFormatException e)
		{
			TwLog.e(FilterValuesValidator.class, "Invalid tour price: " + priceString, e);
			result = false;
		}
		return result;
	}
}

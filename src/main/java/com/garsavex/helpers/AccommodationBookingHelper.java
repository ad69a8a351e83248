/*
 * Resolves display resources for an accommodation booking provider, fills placeholder tokens in a
 * booking URL template, and formats nightly prices. getFormattedBookingUrl reads the stored
 * check-in and check-out dates from user shared preferences and always writes the resolved dates
 * back, so each call shapes the dates a later call without explicit dates will use. All members
 * are static and the constructor throws.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.AccommodationBookingProvider;

import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class AccommodationBookingHelper
{
	/**
	 * Each token is swapped in by a literal String.replace of every occurrence, so a token that is
	 * never substituted stays in the returned URL unchanged.
	 */
	private static final String BOOKING_URL_PARAMETER_TW_CO_DAY = "TW_CO_DAY";
	private static final String BOOKING_URL_PARAMETER_TW_CO_MONTH = "TW_CO_MONTH";
	private static final String BOOKING_URL_PARAMETER_TW_CO_YEAR = "TW_CO_YEAR";
	private static final String BOOKING_URL_PARAMETER_TW_CI_DAY = "TW_CI_DAY";
	private static final String BOOKING_URL_PARAMETER_TW_CI_MONTH = "TW_CI_MONTH";
	private static final String BOOKING_URL_PARAMETER_TW_CI_YEAR = "TW_CI_YEAR";
	private static final String BOOKING_URL_PARAMETER_TW_CURRENCY = "TW_CURRENCY";
	private static final String BOOKING_URL_PARAMETER_TW_LABEL = "TW_LABEL";

	/**
	 * Throwing here also blocks creating an instance through reflection.
	 */
	private AccommodationBookingHelper()
	{
		throw new IllegalAccessError("This class should not be instantiated!");
	}

	/**
	 * Only BOOKING_COM gets its own background, and every other provider falls back to light grey.
	 * The result is a resolved color value, not a resource id. A null provider throws
	 * NullPointerException from the switch.
	 */
	public static int getBackgroundColor(final AccommodationBookingProvider accommodationBookingProvider, final Context context)
	{
		int colorId;

		switch (accommodationBookingProvider)
		{
			case BOOKING_COM:
				colorId = R.color.accommodation_booking_provider_booking_com_background;
				break;

			default:
				colorId = R.color.lightest_grey;
		}

		return ContextCompat.getColor(context, colorId);
	}

	/**
	 * Unlike getBackgroundColor, each branch resolves the color itself, so colorId holds a color
	 * value rather than a resource id.
	 */
	public static int getAccentColor(final AccommodationBookingProvider accommodationBookingProvider, final Context context)
	{
		int colorId;

		switch (accommodationBookingProvider)
		{
			case BOOKING_COM:
				colorId = ContextCompat.getColor(context, R.color.accommodation_booking_provider_booking_com_accent);
				break;

			default:
				colorId = ContextCompat.getColor(context, R.color.color_accent);
		}

		return colorId;
	}

	/**
	 * Dark and light logos differ only for BOOKING_COM. Unlisted providers get the empty drawable,
	 * so callers always receive a usable id.
	 */
	public static int getDarkLogoResId(final AccommodationBookingProvider accommodationBookingProvider)
	{
		int resourceId;

		switch (accommodationBookingProvider)
		{
			case BOOKING_COM:
				resourceId = R.drawable.ic_accommodation_booking_provider_booking_com_dark;
				break;

			case ARUBA:
				resourceId = R.drawable.ic_accommodation_booking_provider_visit_aruba;
				break;

			case HOTELS_COMBINED:
				resourceId = R.drawable.ic_accommodation_booking_provider_hotels_combined;
				break;

			default:
				resourceId = R.drawable.empty;
		}

		return resourceId;
	}

	public static int getLightLogoResId(final AccommodationBookingProvider accommodationBookingProvider)
	{
		int resourceId;

		switch (accommodationBookingProvider)
		{
			case BOOKING_COM:
				resourceId = R.drawable.ic_accommodation_booking_provider_booking_com_light;
				break;

			case ARUBA:
				resourceId = R.drawable.ic_accommodation_booking_provider_visit_aruba;
				break;

			case HOTELS_COMBINED:
				resourceId = R.drawable.ic_accommodation_booking_provider_hotels_combined;
				break;

			default:
				resourceId = R.drawable.empty;
		}

		return resourceId;
	}

	/**
	 * Tokens are filled in this order: the label, then the currency, then the check-in and
	 * check-out day, month and year. A null URL throws IllegalArgumentException.
	 */
	public static String getFormattedBookingUrl(String bookingUrl, String sourceTag, final int guideId, Date checkInDate, Date checkOutDate, final Context context)
	{
		if (bookingUrl == null)
			throw new IllegalArgumentException("URL must not be null!");

		// With no source tag the TW_LABEL token is left in place. Otherwise the label grows step
		// by step. For example, tag "list" for a guide whose isValue is true, postfix P and one
		// active test color=blue becomes "list_FULL" + P + "_color_test_blue" before uppercasing.
		if (sourceTag != null)
		{
			final GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);

			if (guideDataModel != null)
			{
				sourceTag += guideDataModel.isValue() ? "_FULL" : "_PREVIEW";
			}
			sourceTag += context.getString(R.string.accommodation_booking_source_postfix);
			sourceTag += "_" + StringUtils.join(CollectionUtils.flatMap(AbTestConfig.get().getActiveTests(), new Mapper<Map.Entry<String, String>, String>()
			{
				@Override
				public String apply(final Map.Entry<String, String> entry)
				{
					return entry.getKey() + "_test_" + entry.getValue();
				}
			}), "_");

			// Uppercasing with Locale.US keeps the label the same under locales with special case
			// rules, such as Turkish.
			bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_LABEL, sourceTag.toUpperCase(Locale.US));
		}

		final String currencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();

		// Without a preferred currency, TW_CURRENCY remains in the URL.
		if (currencyCode != null)
		{
			bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_CURRENCY, currencyCode);
		}

		final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

		// Without explicit dates, use the stored ones, falling back to today and the day after
		if ((checkInDate == null) || (checkOutDate == null))
		{
			final long nowInMillis = System.currentTimeMillis();
			long preferredCheckInDateInMillis = userSharedPreferences.getPreferredAccommodationBookingCheckInDate();

			// A stored value of 0 means no date is saved.
			if (preferredCheckInDateInMillis == 0)
				preferredCheckInDateInMillis = nowInMillis;

			// Dividing epoch millis into whole days compares UTC calendar days. A check-in on an
			// earlier UTC day than now is replaced by the current time.
			if (TimeUnit.DAYS.convert(preferredCheckInDateInMillis, TimeUnit.MILLISECONDS) < TimeUnit.DAYS.convert(nowInMillis, TimeUnit.MILLISECONDS))
			{
				preferredCheckInDateInMillis = nowInMillis;
				userSharedPreferences.setPreferredAccommodationBookingCheckInDate(0);
			}

			checkInDate = new Date(preferredCheckInDateInMillis);

			long preferredCheckOutDateInMillis = userSharedPreferences.getPreferredAccommodationBookingCheckOutDate();

			// A missing check-out defaults to exactly 24 hours after the check-in.
			if (preferredCheckOutDateInMillis == 0)
				preferredCheckOutDateInMillis = preferredCheckInDateInMillis + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

			// A stored check-out on the same or an earlier UTC day than the check-in is reset to one
			// day after the check-in.
			if (TimeUnit.DAYS.convert(preferredCheckOutDateInMillis, TimeUnit.MILLISECONDS) <= TimeUnit.DAYS.convert(preferredCheckInDateInMillis, TimeUnit.MILLISECONDS))
			{
				preferredCheckOutDateInMillis = preferredCheckInDateInMillis + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
				userSharedPreferences.setPreferredAccommodationBookingCheckOutDate(0);
			}

			checkOutDate = new Date(preferredCheckOutDateInMillis);
		}

		// Explicit dates are stored too, so they become the defaults for the next call that passes
		// none.
		userSharedPreferences.setPreferredAccommodationBookingCheckInDate(checkInDate.getTime());
		userSharedPreferences.setPreferredAccommodationBookingCheckOutDate(checkOutDate.getTime());

		// The calendar uses the default time zone, while the checks above use UTC days, so the day
		// written into the URL can differ from the day compared there.
		final Calendar calendar = GregorianCalendar.getInstance();

		calendar.setTime(checkInDate);

		bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_CI_DAY, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		// Calendar months are zero-based, so January is written as 1. Numbers are not zero-padded,
		// so the fifth day is "5".
		bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_CI_MONTH, String.valueOf(calendar.get(Calendar.MONTH) + 1));
		bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_CI_YEAR, String.valueOf(calendar.get(Calendar.YEAR)));

		calendar.setTime(checkOutDate);

		bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_CO_DAY, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_CO_MONTH, String.valueOf(calendar.get(Calendar.MONTH) + 1));
		bookingUrl = bookingUrl.replace(BOOKING_URL_PARAMETER_TW_CO_YEAR, String.valueOf(calendar.get(Calendar.YEAR)));

		return bookingUrl;
	}

	/**
	 * Passing null dates makes the full overload use the stored dates, falling back to today and
	 * the day after.
	 */
	public static String getFormattedBookingUrl(String bookingUrl, String sourceTag, final int guideId, final Context context)
	{
		return getFormattedBookingUrl(bookingUrl, sourceTag, guideId, null, null, context);
	}

	public static String getFormattedPrice(final double pricePerNight, final String currencyCode, final Context context, final boolean currencyLabelIsPrefix)
	{
		// A zero price or a blank currency yields an empty string rather than a formatted zero.
		if ((pricePerNight == 0) || (currencyCode == null) || (currencyCode.trim().isEmpty()))
			return "";

		final String formattedPrice;

		// Euro prices are formatted in the local style with the requested label position. Other
		// currencies are formatted with RoundingMode.CEILING, so fractions round up, and
		// currencyLabelIsPrefix is not used for them.
		if (currencyCode.equals(CurrencyConverter.CURRENCY_EUR.getCurrencyCode()))
			formattedPrice = PriceDecorationHelper.formatEuroPriceAsLocal(pricePerNight, context, currencyLabelIsPrefix);
		else
			formattedPrice = PriceDecorationHelper.formatPrice(pricePerNight, currencyCode, RoundingMode.CEILING, true);

		return formattedPrice;
	}
}

/*
 * Turns a stored check-in and check-out pair into the dates a booking URL's placeholders receive.
 * Check-in yesterday and check-out today come out as today and tomorrow: a stay picked in the past
 * moves forward and keeps at least one night.
 */
package com.garsavex.helpers;

import com.garsavex.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The stay a hotel search link asks for, from the dates the user picked earlier. */
public class AccommodationBookingHelperTest extends AppTestCase {

    @Test
    public void datesPickedYesterdayForOneNightAskForAtLeastOneNight() {
        // Called only so the application exists before the preferences are written.
        RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        UserSharedPreferences.get().setPreferredAccommodationBookingCheckInDate(now - TimeUnit.DAYS.toMillis(1));
        UserSharedPreferences.get().setPreferredAccommodationBookingCheckOutDate(now);

        String url = AccommodationBookingHelper.getFormattedBookingUrl("ci=TW_CI_YEAR-TW_CI_MONTH-TW_CI_DAY&co=TW_CO_YEAR-TW_CO_MONTH-TW_CO_DAY", null, 1, RuntimeEnvironment.getApplication());

        assertEquals("ci=" + day(now) + "&co=" + day(now + TimeUnit.DAYS.toMillis(1)), url);
    }

    private static String day(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar.MONTH counts from zero, hence + 1. Parts are not zero-padded, so the fifth of
        // March gives year-3-5.
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }
}

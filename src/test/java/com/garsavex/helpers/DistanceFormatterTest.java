/*
 * Fixes how the metric and US formatters render distances given in any unit, checking the values
 * on either side of their unit switch.
 */
package com.garsavex.helpers;

import com.garsavex.AppTestCase;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** Distances as the app shows them: metres up to a kilometre, feet up to a tenth of a mile (US). */
public class DistanceFormatterTest extends AppTestCase {

    @Test
    public void metricDistancesSwitchToKilometresAtOneKilometre() {
        DistanceFormatter metric = DistanceFormatter.getDefaultForLocale(Locale.GERMANY);
        // 999.4 m rounds to 999 and stays in metres.
        assertEquals("999 m", metric.format(999.4, DistanceUnit.METERS));
        assertEquals("1.0 km", metric.format(1000, DistanceUnit.METERS));
        // 1250 m is 1.25 km, shown as 1.3.
        assertEquals("1.3 km", metric.format(1250, DistanceUnit.METERS));
        // 1 mile is about 1609 m, 1.6 km.
        assertEquals("1.6 km", metric.format(1, DistanceUnit.MILES));
    }

    @Test
    public void usDistancesSwitchToMilesAtATenthOfAMile() {
        DistanceFormatter us = DistanceFormatter.getDefaultForLocale(Locale.US);
        // 100 m is about 328.1 ft.
        assertEquals("328 ft", us.format(100, DistanceUnit.METERS));
        assertEquals("527 ft", us.format(527, DistanceUnit.FEET));
        // 528 ft is exactly a tenth of 5280 ft, so the US formatter switches to miles here.
        assertEquals("0.1 mi", us.format(528, DistanceUnit.FEET));
        // 5 km is about 3.107 mi.
        assertEquals("3.1 mi", us.format(5, DistanceUnit.KILOMETERS));
    }
}

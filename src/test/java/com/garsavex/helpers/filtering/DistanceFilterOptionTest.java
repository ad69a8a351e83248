package com.garsavex.helpers.filtering;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The radius a distance filter keeps of the slider step the user chose. */
public class DistanceFilterOptionTest {

    @Test
    public void keepsEachSliderStepApart() {
        double step = DistanceFilterOption.RANGE_STEP_SIZE_METERS;
        assertEquals(110, new DistanceFilterOption(110 / 1500.0).getRangeMeters(true), step / 2);
        assertEquals(105, new DistanceFilterOption(105 / 1500.0).getRangeMeters(true), step / 2);
    }
}

package com.garsavex.map;

import com.garsavex.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The map's compass heading: a circular mean of the last ten readings. */
public class CompassSmootherTest extends AppTestCase {

    @Test
    public void readingsAroundNorthAverageToNorthAndOldReadingsDropOut() {
        CompassSmoother smoother = new CompassSmoother();
        smoother.average(350);
        assertEquals(0, smoother.average(10), 1e-9);

        for (int i = 0; i < 9; i++) {
            smoother.average(90);
        }
        // 10 and nine times 90 remain; the tenth 90 pushes the last reading near north out
        assertEquals(90, smoother.average(90), 1e-9);
        // headings come out between -180 and 180
        assertEquals(-90, new CompassSmoother().average(270), 1e-9);
    }
}

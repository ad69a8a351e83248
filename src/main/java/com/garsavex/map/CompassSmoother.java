package com.garsavex.map;

/**
 * Smooths compass headings: the average of the last readings, taken as a circular mean, so
 * readings on both sides of north (e.g. 359 and 1 degrees) average to north and not to south.
 */
public class CompassSmoother {

    private static final int READING_COUNT = 10;

    private final double[] mSines = new double[READING_COUNT];
    private final double[] mCosines = new double[READING_COUNT];
    private int mNext;
    private int mCount;

    /**
     * Adds a reading and returns the smoothed heading.
     *
     * @param degrees the new heading in degrees.
     * @return the average of the last readings in degrees, from -180 to 180.
     */
    public double average(float degrees) {
        double radians = Math.toRadians(degrees);
        mSines[mNext] = Math.sin(radians);
        mCosines[mNext] = Math.cos(radians);
        mNext = (mNext + 1) % READING_COUNT;
        mCount = Math.min(mCount + 1, READING_COUNT);

        double sineSum = 0;
        double cosineSum = 0;
        for (int i = 0; i < mCount; i++) {
            sineSum += mSines[i];
            cosineSum += mCosines[i];
        }
        return Math.toDegrees(Math.atan2(sineSum, cosineSum));
    }
}

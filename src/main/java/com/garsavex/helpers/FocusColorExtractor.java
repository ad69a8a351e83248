package com.garsavex.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Picks the colour an image is "about": the most common saturated hue, averaged over the pixels
 * of that hue and darkened enough to carry white text. Returns 0 ({@link Color#TRANSPARENT}) when
 * the image has too few colourful pixels, e.g. a grey or black-and-white photo.
 */
public final class FocusColorExtractor {

    private static final int SAMPLE_SIZE = 32;
    private static final int HUE_BUCKETS = 12;
    private static final float MIN_SATURATION = 0.35f;
    private static final float MIN_VALUE = 0.2f;
    private static final float MAX_VALUE = 0.7f;
    /**
     * The winning hue must cover at least this share of the sampled pixels.
     */
    private static final float MIN_SHARE = 0.05f;

    private FocusColorExtractor() {
    }

    public static int getFocusColor(Bitmap bitmap) {
        Bitmap sample = Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, false);
        int[] pixels = new int[SAMPLE_SIZE * SAMPLE_SIZE];
        sample.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        if (sample != bitmap) {
            sample.recycle();
        }

        int[] counts = new int[HUE_BUCKETS];
        float[] weights = new float[HUE_BUCKETS];
        float[] hsv = new float[3];
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, hsv);
            if (hsv[1] >= MIN_SATURATION && hsv[2] >= MIN_VALUE) {
                int bucket = (int) (hsv[0] / 360f * HUE_BUCKETS) % HUE_BUCKETS;
                counts[bucket]++;
                weights[bucket] += hsv[1] * hsv[2];
            }
        }

        int best = 0;
        for (int i = 1; i < HUE_BUCKETS; i++) {
            if (weights[i] > weights[best]) {
                best = i;
            }
        }
        if (counts[best] < MIN_SHARE * pixels.length) {
            return Color.TRANSPARENT;
        }

        long red = 0;
        long green = 0;
        long blue = 0;
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, hsv);
            if (hsv[1] >= MIN_SATURATION && hsv[2] >= MIN_VALUE && (int) (hsv[0] / 360f * HUE_BUCKETS) % HUE_BUCKETS == best) {
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
            }
        }

        Color.RGBToHSV((int) (red / counts[best]), (int) (green / counts[best]), (int) (blue / counts[best]), hsv);
        hsv[2] = Math.min(hsv[2], MAX_VALUE);
        return Color.HSVToColor(hsv);
    }
}

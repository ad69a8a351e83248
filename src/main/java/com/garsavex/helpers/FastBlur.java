package com.garsavex.helpers;

import android.graphics.Bitmap;

/**
 * A fast approximation of a Gaussian blur: three box blurs, each run horizontally and then
 * vertically. The source bitmap is left untouched; the result is a new bitmap.
 */
public final class FastBlur {

    private static final int PASSES = 3;

    private FastBlur() {
    }

    /**
     * @param source the bitmap to blur.
     * @param radius the blur radius in pixels; below 1 the result is an unblurred copy.
     * @return a new, blurred ARGB_8888 bitmap of the same size.
     */
    public static Bitmap apply(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius >= 1) {
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < PASSES; pass++) {
                boxBlur(pixels, buffer, width, height, radius, 1, width);
                boxBlur(buffer, pixels, height, width, radius, width, 1);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs every line of {@code in} into {@code out} with a running sum over 2 * radius + 1
     * pixels; pixels beyond the edges repeat the edge pixel.
     *
     * @param lineLength the number of pixels per line.
     * @param lineCount  the number of lines.
     * @param step       the index distance between neighbouring pixels of a line.
     * @param lineStep   the index distance between the first pixels of neighbouring lines.
     */
    private static void boxBlur(int[] in, int[] out, int lineLength, int lineCount, int radius, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, lineLength) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < lineLength; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int removed = in[start + clamp(i - radius, lineLength) * step];
                int added = in[start + clamp(i + radius + 1, lineLength) * step];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : index >= length ? length - 1 : index;
    }
}

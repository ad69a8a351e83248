/*
 * Holds the app's colour rules. A singleton reads boolean flags, default card colours and a set of
 * override view ids from resources in initialize. It then answers whether dynamic colours apply to
 * a chapter and which defaults to use. Static helpers derive colours by editing HSV components or
 * ARGB channels. The HSV helpers break a colour into hue, saturation and value, replace or scale
 * one of them, and rebuild it through Color.HSVToColor, which returns an opaque colour. ColorSet
 * bundles a primary colour with the dark and accent variants that getDark and getAccent compute
 * from it. Instance getters return zero or false until initialize has run.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class ColorManager {
    public static final float ALPHA_NEAR_OPAQUE = 0.8F;

    public static final float ALPHA_NAVIGATION = 0.65F;

    public static final float ALPHA_SEMI_TRANSPARENT = 0.5F;

    public static final float ALPHA_NEAR_TRANSPARENT = 0.2F;

    public static final float ALPHA_GUIDE_COVER_SCRIM = ALPHA_SEMI_TRANSPARENT;

    public static final float ALPHA_GRID_ITEM_IMAGE_BACKGROUND = 0.75F;

    public static final float VALUE_MULTIPLIER_SYSTEM_UI = 0.65F;

    /**
     * Built at class initialisation: black with alpha Math.round(0.5 × 255) = 128.
     */
    public static final int GUIDE_COVER_SCRIM_COLOR = ColorManager.getWithAlpha(Color.BLACK, ALPHA_GUIDE_COVER_SCRIM);

    private static final float SATURATION_ANCHOR = 0.85F;

    private static final float VALUE_ANCHOR = 0.6F;

    private static final float HUE_GOLDEN_RATIO_DISTANCE = 137.5F;

    private static final Random COLOR_GENERATOR = new Random();


    private int mSscForegroundDefaultColor;

    private int mSscTextDefaultColor;

    private int mSscTourForegroundDefaultColor;

    private int mSscTourTextDefaultColor;

    private boolean mDynamicColorsEnabled;

    private boolean mUseSscParentChapterColor;

    private boolean mForceSingleColorTourCards;

    /**
     * Filled in initialize; a chapter whose own or parent view id is in this set gets no dynamic
     * colours.
     */
    private Set<Integer> mChildChapterDynamicColorOverride;

    private ColorManager() {
    }

    public static ColorManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Must run before the chapter check and the default-colour getters are relied on. Calling it
     * again re-reads every value from the given context's resources.
     */
    public void initialize(Context context) {
        boolean enableDynamicColors = context.getResources().getBoolean(R.bool.enable_dynamic_colors);
        mDynamicColorsEnabled = enableDynamicColors;

        boolean useSscParentChapterColor = context.getResources().getBoolean(R.bool.ssc_use_parent_chapter_color_for_children);
        mUseSscParentChapterColor = useSscParentChapterColor;

        boolean forceSingleColorTourCards = context.getResources().getBoolean(R.bool.ssc_force_single_color_tour_cards);
        mForceSingleColorTourCards = forceSingleColorTourCards;

        mSscForegroundDefaultColor = ContextCompat.getColor(context, R.color.ssc_card_foreground_default);
        mSscTextDefaultColor = ContextCompat.getColor(context, R.color.ssc_card_text_default);
        mSscTourForegroundDefaultColor = ContextCompat.getColor(context, R.color.ssc_card_tour_foreground);
        mSscTourTextDefaultColor = ContextCompat.getColor(context, R.color.ssc_card_tour_text);

        // Duplicate ids in the resource array collapse into one entry, and membership tests stay
        // constant time.
        mChildChapterDynamicColorOverride = new HashSet<>(CollectionUtils.intArrayToList(context.getResources().getIntArray(R.array.child_chapter_dynamic_color_override)));
    }

    public boolean areDynamicColorsEnabled() {
        return mDynamicColorsEnabled;
    }

    /**
     * A null chapter falls back to the global flag alone. Otherwise the flag must be on and
     * neither the chapter's current nor its parent view id may be in the override set. The set is
     * only read when the flag is true, which is never before initialize.
     */
    public boolean areDynamicColorsEnabled(ServerSideChapter chapter) {
        return areDynamicColorsEnabled() && (chapter == null ||
                !(mChildChapterDynamicColorOverride.contains(chapter.getCurrentViewId()) || mChildChapterDynamicColorOverride.contains(chapter.getParentViewId())));
    }

    public boolean useSscParentChapterColor() {
        return mUseSscParentChapterColor;
    }

    public boolean forceSingleColorTourCards() {
        return mForceSingleColorTourCards;
    }

    public int getSscForegroundDefaultColor() {
        return mSscForegroundDefaultColor;
    }

    public int getSscTextDefaultColor() {
        return mSscTextDefaultColor;
    }

    public int getSscTourForegroundDefaultColor() {
        return mSscTourForegroundDefaultColor;
    }

    public int getSscTourTextDefaultColor() {
        return mSscTourTextDefaultColor;
    }

    public static int variateHsvColorValue(int colorArgb) {
        float colorHsvValues[] = new float[3];
        Color.colorToHSV(colorArgb, colorHsvValues);
        // this will result in a factor from -0.25F to 0.25F
        float variationFactor = (COLOR_GENERATOR.nextInt(3) - 1) * COLOR_GENERATOR.nextFloat() * 0.25F;
        // nextInt(3) − 1 picks −1, 0 or +1, so one draw in three leaves the value unchanged. For
        // example, −1 and 0.4 give a factor of −0.1, which turns value 0.8 into 0.72.
        colorHsvValues[2] = colorHsvValues[2] * (1.0F + variationFactor);

        return Color.HSVToColor(colorHsvValues);
    }

    /**
     * Keeps only the hue and pins saturation and value, so inputs with the same hue give the same
     * opaque colour.
     */
    public static int getNormalizedReadableColor(int colorArgb) {
        float colorHsvValues[] = new float[3];
        Color.colorToHSV(colorArgb, colorHsvValues);
        colorHsvValues[1] = SATURATION_ANCHOR;
        colorHsvValues[2] = VALUE_ANCHOR;

        return Color.HSVToColor(colorHsvValues);
    }

    /**
     * Scales a double in [0, 1) to [0, 2^24), so only the RGB bytes vary and the alpha byte is
     * always zero. randomNormalizedReadableColor makes it opaque through its HSV round trip.
     */
    public static int randomColor() {
        return (int) (COLOR_GENERATOR.nextDouble() * 16777216.0);
    }

    public static int randomNormalizedReadableColor() {
        return getNormalizedReadableColor(randomColor());
    }

    /**
     * Replaces the alpha byte and keeps RGB; newAlpha is a 0–1 fraction, e.g. 0.65 gives
     * Math.round(165.75) = 166.
     */
    public static int getWithAlpha(int colorArgb, float newAlpha) {
        return Color.argb(Math.round(newAlpha * 255.0F),
                Color.red(colorArgb),
                Color.green(colorArgb),
                Color.blue(colorArgb));
    }

    /**
     * Multiplies the HSV value by factor, e.g. 0.65 turns value 0.8 into 0.52. The input's alpha
     * is dropped.
     */
    public static int getWithValue(int colorArgb, float factor) {
        float colorHsvValues[] = new float[3];
        Color.colorToHSV(colorArgb, colorHsvValues);
        colorHsvValues[2] *= factor;

        return Color.HSVToColor(colorHsvValues);
    }

    /**
     * XOR with a constant whose top byte is zero leaves alpha untouched and flips fixed RGB bits,
     * so applying it twice returns the original colour.
     */
    public static int getComplement(int colorArgb) {
        return 0xABABAB ^ colorArgb;
    }

    public static int getAccent(int colorArgb) {
        float colorHsvValues[] = new float[3];
        Color.colorToHSV(colorArgb, colorHsvValues);
        // For a hue h in [0, 360) the result lies in [0, 360). h = 300 gives 77.5 and h = 100
        // gives 237.5.
        colorHsvValues[0] = (colorHsvValues[0] + HUE_GOLDEN_RATIO_DISTANCE) % 360.0F;
        colorHsvValues[1] = 1.0F;
        colorHsvValues[2] = 0.7F;

        return Color.HSVToColor(colorHsvValues);
    }

    public static int getDark(int colorArgb) {
        return getWithValue(colorArgb, VALUE_MULTIPLIER_SYSTEM_UI);
    }

    /**
     * Averages each RGB channel with integer division, so 255 and 0 give 127. Both inputs' alpha
     * is ignored.
     */
    public static int mix(int colorArgbA, int colorArgbB) {
        return Color.argb(255,
                (Color.red(colorArgbA) + Color.red(colorArgbB)) / 2,
                (Color.green(colorArgbA) + Color.green(colorArgbB)) / 2,
                (Color.blue(colorArgbA) + Color.blue(colorArgbB)) / 2);
    }

    public static ColorSet getColorSet(int backgroundColor) {
        return new ColorSet(backgroundColor);
    }

    public static int[] colorToArgb(int colorArgb) {
        return new int[]{Color.alpha(colorArgb), Color.red(colorArgb), Color.green(colorArgb), Color.blue(colorArgb)};
    }

    // relative luminance as defined by WCAG 2.0
    public static boolean shouldUseDarkText(int backgroundColorArgb) {
        // Index 0 of argb is alpha, so the loop skips it and stores red, green and blue at i − 1.
        // Mid grey 128 gives 0.502, linearised to about 0.216, and since the weights sum to 1 the
        // luminance is also about 0.216, above 0.179, so dark text is chosen. White yields dark
        // text and black yields light text.
        int[] argb = colorToArgb(backgroundColorArgb);
        double[] rgbLinear = new double[3];
        for (int i = 0; i < argb.length; ++i) {
            if (i != 0) {
                double colorValue = argb[i] / 255.0D;
                if (colorValue <= 0.03928D) {
                    rgbLinear[i - 1] = colorValue / 12.92D;
                } else {
                    rgbLinear[i - 1] = Math.pow(((0.055D + colorValue) / 1.055D), 2.4D);
                }
            }
        }
        double relativeLuminance = (0.2126D * rgbLinear[0] + 0.7152D * rgbLinear[1] + 0.0722D * rgbLinear[2]);

        return relativeLuminance > 0.179D;
    }

    /**
     * Computes the dark and accent variants once in the constructor; the getters only return
     * stored values.
     */
    public static class ColorSet {
        private int mPrimary;

        private int mPrimaryDark;

        private int mAccent;

        public ColorSet(int primary) {
            mPrimary = primary;
            mPrimaryDark = ColorManager.getDark(mPrimary);
            mAccent = ColorManager.getAccent(mPrimary);
        }

        public int getPrimary() {
            return mPrimary;
        }

        public int getPrimaryDark() {
            return mPrimaryDark;
        }

        public int getAccent() {
            return mAccent;
        }
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the singleton is created
     * lazily and exactly once without explicit locking.
     */
    private static final class LazyHolder {

        private static final ColorManager INSTANCE = new ColorManager();

        private LazyHolder() {
        }
    }
}

/*
 * Formats display values and fills views for point-of-interest and purchase screens. Fact values
 * become display strings by type: star strings for classifications, repeated dollar signs for
 * price levels and a single-unit duration for tour durations. Each of these falls back to an empty
 * string on invalid input. Publisher, partner and author ids map to drawable or colour resource
 * ids, with an empty drawable or white as the fallback. The view builders clear their container,
 * then inflate one child per item, so repeated calls replace rather than append. Every method is
 * static and keeps no state between calls.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.AffiliatePartner;
import com.garsavex.models.Fact;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.Publisher;

import java.util.List;
import java.util.Locale;

public class DecorationHelper {

    /**
     * Only validated values produce stars. "3" gives three filled stars followed by two hollow
     * ones, or just the three when compact. A count of 5 or more gets no hollow padding, and an
     * invalid value returns the empty string.
     */
    public static String getStarRating(String classificationValue, boolean compact) {
        String starRatingText = "";
        if (FilterValuesValidator.isStarRatingValue(classificationValue)) {
            int starRatingCount = Integer.parseInt(classificationValue);
            starRatingText = StringUtils.repeat("\u2605", starRatingCount);
            if (!compact && starRatingCount < 5) {
                starRatingText += StringUtils.repeat("\u2606", 5 - starRatingCount);
            }
        }
        return starRatingText;
    }

    /**
     * A valid level repeats "$" that many times, so "3" gives "$$$"; anything the validator
     * rejects yields "".
     */
    public static String getPriceLevel(String rawPriceLevel) {
        String priceLevelText = "";
        if (FilterValuesValidator.isPriceLevel(rawPriceLevel)) {
            priceLevelText = StringUtils.repeat("$", Integer.valueOf(rawPriceLevel));
        }

        return priceLevelText;
    }

    /**
     * Fact types other than the three handled return the raw value unchanged. This method and
     * getFactTextValueFiltering differ only in the compact flag for classifications: full
     * five-slot star strings here, filled stars only there.
     */
    public static String getFactTextValuePoiDetail(Resources res, Fact fact) {
        String text = fact.getValue();
        switch (fact.getTypeEnum()) {
            case CLASSIFICATION:
                text = getStarRating(text, false);
                break;
            case PRICE_LEVEL:
                text = getPriceLevel(text);
                break;
            case TOUR_DURATION_SORT:
                // Durations use the long form through the string overload, which returns "" for a
                // non-numeric value.
                text = getDurationText(res, text, false);
        }

        return text;
    }

    public static String getFactTextValueFiltering(Resources res, Fact fact) {
        String text = fact.getValue();
        switch (fact.getTypeEnum()) {
            case CLASSIFICATION:
                text = getStarRating(text, true);
                break;
            case PRICE_LEVEL:
                text = getPriceLevel(text);
                break;
            case TOUR_DURATION_SORT:
                text = getDurationText(res, text, false);
        }

        return text;
    }

    /**
     * Any publisher not listed falls to the empty drawable, so callers always receive a resource
     * id they can set.
     */
    public static int getPublisherDefaultLogoResId(Publisher publisher) {
        int logoResId;

        switch (publisher) {
            case MARCO_POLO:
                logoResId = R.drawable.ic_publisher_marco_polo;
                break;
            case FODORS_TRAVEL:
                logoResId = R.drawable.ic_publisher_fodors_travel_white;
                break;
            case GARSAVEX:
                logoResId = R.drawable.ic_publisher_garsavex_dark;
                break;
            case WIKIPEDIA_ADAPTED:
                logoResId = R.drawable.ic_publisher_wikipedia_adapted;
                break;
            case WIKIPEDIA:
                logoResId = R.drawable.ic_publisher_wikipedia_white;
                break;
            case QUANDOO:
                logoResId = R.drawable.ic_quandoo;
                break;
            case WIKIVOYAGE:
                logoResId = R.drawable.ic_publisher_wikivoyage;
                break;
            default:
                logoResId = R.drawable.empty;
                break;
        }

        return logoResId;
    }

    /**
     * Returns a colour resource id, not a colour value, so it must be resolved against a context.
     * Any partner other than the one listed gets the platform white.
     */
    public static int getRestaurantBookingBackgroundColorResId(AffiliatePartner partner) {
        int colorResId;

        switch (partner) {
            case QUANDOO:
                colorResId = R.color.restaurant_booking_provider_quandoo_accent;
                break;
            default:
                colorResId = android.R.color.white;
        }

        return colorResId;
    }

    /**
     * Some publishers get a detail-screen logo, which for two of them differs from the
     * default-logo variant. All others defer to getPublisherDefaultLogoResId, and end at the empty
     * drawable if unlisted there too.
     */
    public static int getPublisherPoiDetailLogoResId(Publisher publisher) {
        int logoResId;

        switch (publisher) {
            case FODORS_TRAVEL:
                logoResId = R.drawable.ic_publisher_fodors_travel_orange;
                break;
            case WIKIPEDIA:
                logoResId = R.drawable.ic_publisher_wikipedia_black;
                break;
            case GET_YOUR_GUIDE:
                logoResId = R.drawable.ic_publisher_get_your_guide_orange;
                break;
            case BOOKING_COM:
                logoResId = R.drawable.ic_publisher_booking_com_dark;
                break;
            case YELP:
                logoResId = R.drawable.ic_publisher_yelp;
                break;
            default:
                logoResId = getPublisherDefaultLogoResId(publisher);
                break;
        }

        return logoResId;
    }

    public static void populateWhatsIncluded(List<ProductDescriptionItem> whatsIncluded, ViewGroup container) {
        // A container with no parent is treated like null input: the error is logged and nothing
        // is cleared or inflated.
        if (whatsIncluded == null || container == null || container.getParent() == null) {
            TwLog.e(DecorationHelper.class, "Can't populate what's included!");
        } else {
            Context context = container.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Clearing first means calling again with the same list gives the same children
            // instead of duplicates.
            container.removeAllViews();
            int itemTopMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_top_purchase_included_item);
            int publisherLogoHeight = context.getResources().getDimensionPixelSize(R.dimen.publisher_logo_height);
            int whatsIncludedItemSize = whatsIncluded.size();
            for (int i = 0; i < whatsIncludedItemSize; ++i) {
                ProductDescriptionItem currentWhatsIncludedItem = whatsIncluded.get(i);
                // Inflated against the container so its layout params match, but attached
                // explicitly at the end of each pass.
                View listItemView = inflater.inflate(R.layout.purchase_whats_included_item, container, false);

                ImageView iconImageView = (ImageView) listItemView.findViewById(R.id.whats_included_icon);
                if (currentWhatsIncludedItem.icon == ProductDescriptionItemIcon.CHECKMARK) {
                    iconImageView.setImageResource(R.drawable.ic_check_white_48dp);
                    iconImageView.setBackgroundResource(R.drawable.bg_circle_green);
                } else if (currentWhatsIncludedItem.icon == ProductDescriptionItemIcon.CROSS) {
                    iconImageView.setImageResource(R.drawable.ic_close_white_24dp);
                    iconImageView.setBackgroundResource(R.drawable.bg_circle_red);
                } else {
                    iconImageView.setVisibility(View.GONE);
                }

                TextView textTextView = (TextView) listItemView.findViewById(R.id.whats_included_text);
                textTextView.setText(currentWhatsIncludedItem.text);

                // Items after the first get a top padding of three quarters of the margin,
                // truncated to int, so a 16 px margin gives 12 px.
                if (i > 0) {
                    listItemView.setPadding(listItemView.getPaddingLeft(), (int) (itemTopMargin * 0.75F), listItemView.getPaddingRight(), listItemView.getPaddingBottom());
                }

                // The logo strip is shown unless the list is empty or holds exactly one NONE. When
                // NONE appears among several publishers it still gets an ImageView, which resolves
                // to the empty drawable through both fallbacks.
                if (!currentWhatsIncludedItem.publishers.isEmpty() && (currentWhatsIncludedItem.publishers.size() != 1 || currentWhatsIncludedItem.publishers.get(0) != Publisher.NONE)) {
                    ViewGroup scrollViewContainer = (ViewGroup) listItemView.findViewById(R.id.whats_included_scroll_container);
                    for (Publisher publisher : currentWhatsIncludedItem.publishers) {
                        ImageView logoView = new ImageView(context);
                        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        logoView.setAdjustViewBounds(true);
                        logoView.setImageResource(getPublisherPoiDetailLogoResId(publisher));

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, publisherLogoHeight);
                        // The item margin doubles as the gap after each logo. The height is fixed,
                        // and adjustViewBounds lets the width follow the drawable's aspect ratio.
                        MarginLayoutParamsCompat.setMarginEnd(lp, itemTopMargin);
                        logoView.setLayoutParams(lp);
                        scrollViewContainer.addView(logoView);
                    }
                } else {
                    listItemView.findViewById(R.id.whats_included_scroll_view).setVisibility(View.GONE);
                }

                container.addView(listItemView);
            }
        }
    }

    /**
     * Parses a seconds count; null, empty or non-numeric input logs a warning and returns "".
     * Valid input keeps seconds as a unit, so 45 gives 45 followed by the seconds label.
     */
    public static String getDurationText(Resources res, String durationSeconds, boolean shortForm) {
        int seconds;
        try {
            seconds = Integer.valueOf(durationSeconds);
        } catch (NumberFormatException e) {
            TwLog.w(DecorationHelper.class, "Invalid seconds value: " + durationSeconds);
            return "";
        }

        return getDurationText(res, seconds, shortForm, true);
    }

    public static String getDurationText(Resources res, long durationSeconds, boolean shortForm,
                                         boolean passSecondsThrough) {
        // Zero and negative durations are clamped to one second, so the output is never "0".
        long seconds = durationSeconds > 0L ? durationSeconds : 1L;

        // Each step divides by the next unit's size (60, 60, 24, 30), stops at the first zero
        // quotient and reuses seconds for the current unit's count. Remainders are dropped: 5400 s
        // is 90 min, then 1 h, shown as one hour; 45 days give one month.
        long conv = seconds / 60L;
        String durationText;
        // Numbers are formatted with the resources' configured locale.
        Locale defaultLocale = res.getConfiguration().locale;
        if (conv == 0L) {
            // Under a minute this shows either the seconds count or, when passSecondsThrough is
            // false, a fixed less-than-a-minute string. The singular label is used only for a
            // count of exactly one, and shortForm replaces both labels with the short one.
            durationText = passSecondsThrough ? String.format(defaultLocale, "%d %s", seconds, res.getString(
                    shortForm ? R.string.seconds_short : (seconds == 1 ? R.string.second : R.string.seconds)))
                    : res.getString(R.string.less_than_a_minute);
        } else {
            seconds = conv;
            conv = seconds / 60L;
            if (conv == 0L) {
                // minutes
                durationText = String.format(defaultLocale, "%d %s", seconds, res.getString(
                        shortForm ? R.string.minutes_short : (seconds == 1 ? R.string.minute : R.string.minutes)));
            } else {
                // hours or more
                seconds = conv;
                conv = seconds / 24L;

                if (conv == 0L) {
                    // hours
                    durationText = String.format(defaultLocale, "%d %s", seconds, res.getString(
                            shortForm ? R.string.hours_short : (seconds == 1 ? R.string.hour : R.string.hours)));
                } else {
                    // days or more
                    seconds = conv;
                    // No unit is larger than months, so 400 days become 13 months.
                    conv = seconds / 30L;

                    if (conv == 0L) {
                        // days
                        durationText = String.format(defaultLocale, "%d %s", seconds, res.getString(
                                shortForm ? R.string.days_short : (seconds == 1 ? R.string.day : R.string.days)));
                    } else {
                        // months
                        seconds = conv;
                        durationText = String.format(defaultLocale, "%d %s", seconds, res.getString(
                                shortForm ? R.string.months_short : (seconds == 1 ? R.string.month : R.string.months)));
                    }
                }
            }
        }

        return durationText;
    }

    public static void decoratePoiListColorOverlayLayout(ViewGroup colorOverlayContainer, List<Integer> colorList) {
        decoratePoiColorOverlayLayout(colorOverlayContainer, colorList, R.layout.poi_list_color_overlay_item);
    }

    public static void decoratePoiDetailColorOverlayLayout(ViewGroup colorOverlayContainer, List<Integer> colorList) {
        decoratePoiColorOverlayLayout(colorOverlayContainer, colorList, R.layout.poi_detail_color_overlay_item);
    }

    /**
     * The container is hidden when colorList is empty. Each colour tints one inflated overlay, and
     * the colour's alpha byte becomes the view's alpha (128 gives about 0.5), so translucency
     * comes from the colour values.
     */
    private static void decoratePoiColorOverlayLayout(ViewGroup colorOverlayContainer, List<Integer> colorList, int layoutResId) {
        colorOverlayContainer.removeAllViews();
        colorOverlayContainer.setVisibility(colorList.isEmpty() ? View.GONE : View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(colorOverlayContainer.getContext());
        for (int color : colorList) {
            ImageView colorOverlay = (ImageView) inflater.inflate(layoutResId, colorOverlayContainer, false);
            colorOverlay.setColorFilter(color);
            colorOverlay.setAlpha(Color.alpha(color) / 255F);
            colorOverlayContainer.addView(colorOverlay);
        }
    }

    public static DistanceFormatter getDefaultDistanceFormatter() {
        // Only the user's metric preference picks the locale passed in: UK when metric, US
        // otherwise. The device locale is not consulted.
        return DistanceFormatter.getDefaultForLocale(DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem() ? Locale.UK : Locale.US);
    }

    /**
     * Only ids 1, 2, 10, 12, 13, 14, 17, 22 and 26 map to a drawable other than the empty one, and
     * 1, 2 and 22 share the same logo. Every other id, listed in the switch or not, yields
     * R.drawable.empty.
     */
    public static int authorImageResourceForAuthorId(int authorId) {
        int resId = R.drawable.empty;
        switch (authorId) {
            case 1:
                resId = R.drawable.descriptionlogotripwolf_x2;
                break;
            case 2:
                resId = R.drawable.descriptionlogotripwolf_x2;
                break;
            case 3:
                resId = R.drawable.empty;
                break;
            case 4:
                resId = R.drawable.empty;
                break;
            case 5:
                resId = R.drawable.empty;
                break;
            case 6:
                resId = R.drawable.empty;
                break;
            case 7:
                resId = R.drawable.empty;
                break;
            case 8:
                resId = R.drawable.empty;
                break;
            case 9:
                resId = R.drawable.empty;
                break;
            case 10:
                resId = R.drawable.descriptionlogowikipedia_x2;
                break;
            case 11:
                resId = R.drawable.empty;
                break;
            case 12:
                resId = R.drawable.descriptionlogohotelscombined_x2;
                break;
            case 13:
                resId = R.drawable.descriptionlogovarta_x2;
                break;
            case 14:
                resId = R.drawable.descriptionlogofootprint_x2;
                break;
            case 15:
                resId = R.drawable.empty;
                break;
            case 16:
                resId = R.drawable.empty;
                break;
            case 17:
                resId = R.drawable.descriptionlogoeulatitude_x2;
                break;
            case 18:
                resId = R.drawable.empty;
                break;
            case 19:
                resId = R.drawable.empty;
                break;
            case 20:
                resId = R.drawable.empty;
                break;
            case 21:
                resId = R.drawable.empty;
                break;
            case 22:
                resId = R.drawable.descriptionlogotripwolf_x2;
                break;
            case 23:
                resId = R.drawable.empty;
                break;
            case 24:
                resId = R.drawable.empty;
                break;
            case 25:
                resId = R.drawable.empty;
                break;
            case 26:
                resId = R.drawable.descriptionlogooehv_x2;
                break;
            default:
                resId = R.drawable.empty;
                break;
        }

        return resId;
    }
}

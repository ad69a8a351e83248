/*
 * Builds AdMob ad requests and picks ad unit IDs. Ads count as enabled only when the AdMob app ID
 * string resource is non-empty. Each request carries guide and test-ad values as network extras.
 * An ad unit ID comes from a string-array resource chosen by ad type. Its "key:unitId" entries are
 * matched against the current bannerVsNativeAds2 A/B test variant, falling back to the entry with
 * an empty key.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.ads.AdType;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.models.Guide;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains helper methods for administering ads in our app.
 *
 */
public class AdsHelper {

    /**
     * Returned by getBannerVsNativeAdsPostfix only when the bannerVsNativeAds2 variant is "A"; any
     * other variant yields an empty postfix.
     */
    private static final String BANNER_VS_NATIVE_ADS_POSTFIX_A =
            "_Banner_Vs_Native_Ads_A";

    private static final String GUIDE_ACCESS_MODEL_POSTFIX_STANDARD =
            "_Guide_Access_Model_AB_Standard";
    private static final String GUIDE_ACCESS_MODEL_POSTFIX_REAL_FREEMIUM =
            "_Guide_Access_Model_AB_Real_Freemium";
    private static final String GUIDE_ACCESS_MODEL_POSTFIX_HYBRID =
            "_Guide_Access_Model_AB_Hybrid";

    /**
     * Are ads enabled for the current app?
     */
    public static boolean areAdsEnabled(Context context) {
        if (context.getString(R.string.admob_app_id).isEmpty()) {
            // No ad activity.
            return false;
        }
        return true;
    }

    /**
     * Returns a {@link AdRequest} together with additional params when the guide is not null.
     */
    public static AdRequest getAdRequestWithAdditionalParams(@Nullable Guide guide) {
        Bundle extras = new Bundle();

        if (guide != null) {
            // The guide's location id and name are both sent as strings; with a null guide, no
            // guide keys are added.
            extras.putString("guide_id", String.valueOf(guide.getLocationId()));
            extras.putString("guide_name", String.valueOf(guide.getName()));
            TwLog.i(AdsHelper.class, "guide_id:" + String.valueOf(guide.getLocationId()));
        }

        // The test flag is read from the user's shared preferences on every call, so a changed
        // setting affects the next request built.
        if (DataController.getInstance().getUserSharedPreferences().shouldShowTestAds()){
            extras.putString("test_ads", "1");
            TwLog.i(AdsHelper.class, "test_ads=1 added to ad request: ");
        }

        // Wrapping the bundle as AdMob network extras is what attaches these key/value pairs to
        // the built request.
        AdMobExtras adExtras = new AdMobExtras(extras);
        return new AdRequest.Builder().addNetworkExtras(adExtras).build();
    }

    /**
     * Returns the ad unit id for the given type.
     */
    @NonNull
    public static String getAdUnit(Context context, AdType type){
        String[] abTestAdUnits = context.getResources().getStringArray(getAdUnitArrayResId(type));
        Map<String, String> adUnitMap = new HashMap<>();

        // The key format of the AdUnit is abTestKey-[A/B test variant]
        for (String adUnitForAbTestVariant: abTestAdUnits)
        {
            // Only entries that split into exactly two parts are kept. For example,
            // "bannerVsNativeAds2-A:unit1" maps the key "bannerVsNativeAds2-A" to "unit1", and
            // ":unit0" maps the empty key to "unit0". Entries with no colon or several colons are
            // skipped, and a later duplicate key overwrites an earlier one.
            String[] adUnitSplit = adUnitForAbTestVariant.split(":");
            if (adUnitSplit.length == 2) {
                String key = adUnitSplit[0];
                String value = adUnitSplit[1];
                adUnitMap.put(key,value);
            }
        }

        final String ab_test_key = "bannerVsNativeAds2";
        final String ab_test_variant = AbTestConfig.get().getVariant(ab_test_key);

        // The lookup key is the test key, a dash and the variant, so variant "B" gives
        // "bannerVsNativeAds2-B".
        String adUnitId = adUnitMap.get(ab_test_key+"-"+ab_test_variant);

        // load the default ad unit id
        if (adUnitId == null){
            adUnitId = adUnitMap.get("");
        }

        // With neither a variant entry nor a default entry, the error is logged and sent to the
        // crash logger rather than thrown. Callers then receive an empty ID.
        if (adUnitId == null) {
            IllegalStateException exception =
                    new IllegalStateException("No ads of type " + type + " configured for this app!");
            TwLog.i(AdsHelper.class,
                    "Error when determining adUnitId!", exception);
            CrashLogger.getInstance().logException(exception);
            adUnitId = "";
        }

        return adUnitId;
    }

    //region Helper Methods

    @ArrayRes
    private static int getAdUnitArrayResId(AdType type) {
        int adUnitArrayId = -1;
        // BILLBOARD and any unlisted type map to the empty array, so getAdUnit finds no entry and
        // ends in its error path.
        switch (type) {
            case BANNER:
                adUnitArrayId = R.array.ad_banner_unit_ids;
                break;
            case INTERSTITIAL:
                adUnitArrayId = R.array.interstitial_ad_unit_ids;
                break;
            case NATIVE_BANNER:
                adUnitArrayId = R.array.native_ad_banner_unit_ids;
                break;
            case NATIVE_CARD:
                adUnitArrayId = R.array.native_ad_card_unit_ids;
                break;
            case BILLBOARD:
                // currently not supported
                adUnitArrayId = R.array.empty_string_array;
                break;
            default:
                adUnitArrayId = R.array.empty_string_array;
                break;
        }
        return adUnitArrayId;
    }

    private static String getOrientationString(Context context) {
        String orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
        return orientation;
    }

    private static String getGuideAccessModelAbTestPostfixString() {
        String postfix = "";
        return postfix;
    }

    private static String getBannerVsNativeAdsPostfix() {
        final String ab_test_key = "bannerVsNativeAds2";
        final String ab_test_variant = AbTestConfig.get().getVariant(ab_test_key);

        String postfix = "";
        // Comparing from the literal side also handles a null variant without an exception.
        if ("A".equals(ab_test_variant)) {
            postfix = BANNER_VS_NATIVE_ADS_POSTFIX_A;
        }

        return postfix;
    }

    //endregion

}

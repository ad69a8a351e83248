/*
 * Holds one process-wide A/B test configuration, reached through get(), which needs initialize to
 * supply an AbTestSource before any variant lookup or listing. initialize also fills the ordered
 * map of running test keys and their allowed variants. A variant lookup prefers a per-key override
 * from the user shared preferences, then the source's value, then a caller default, and
 * setOverride writes that override. getActiveTests reports only the source's non-empty
 * assignments.
 */
package com.garsavex.analytics;

import android.annotation.SuppressLint;

import com.garsavex.DataController;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AbTestConfig {

    /**
     * Keys of A/B tests that are running in the current build.
     */
    public static final String KEY_BANNER_VS_NATIVE_ADS = "bannerVsNativeAds2";
    /**
     * Active A/B tests and their possible variants.
     */
    private Map<String, List<String>> ACTIVE_AB_TESTING_KEYS_AND_VALUES;

    private volatile AbTestSource abTestSource;

    private static final class LazyHolder {

        @SuppressLint("StaticFieldLeak")
        private static final AbTestConfig INSTANCE = new AbTestConfig();

    }

    public void initialize(AbTestSource abTestSource) {
        ACTIVE_AB_TESTING_KEYS_AND_VALUES = new LinkedHashMap<>();
        ACTIVE_AB_TESTING_KEYS_AND_VALUES.put(KEY_BANNER_VS_NATIVE_ADS, Arrays.asList("A", "B"));

        this.abTestSource = abTestSource;
    }

    public static AbTestConfig get() {
        return AbTestConfig.LazyHolder.INSTANCE;
    }

    public String getVariant(String abTestKey) {
        return getVariant(abTestKey, "");
    }

    public String getVariant(String abTestKey, String defaultVariant) {
        String testOverride = DataController.getInstance().getUserSharedPreferences().getAbTestingOverride(abTestKey);
        // A non-empty override wins. With an empty override and source value "B", the result is
        // "B". If both are empty, the result falls through to defaultVariant, which is "" in the
        // one-argument form.
        String testVal = testOverride.isEmpty() ? abTestSource.get(abTestKey) : testOverride;
        if(testVal.isEmpty()) {
            testVal = defaultVariant;
        }
        return testVal;
    }

    public void setOverride(String abTestKey, String variant) {
        DataController.getInstance().getUserSharedPreferences().setAbTestingOverride(abTestKey, variant);
    }

    public Map<String, List<String>> getAllKeysAndValues() {
        return ACTIVE_AB_TESTING_KEYS_AND_VALUES;
    }

    /**
     * Reads the source directly, so overrides do not show here. Keys whose variant is empty are
     * left out, and the result keeps the insertion order of the active-test map.
     */
    public Map<String, String> getActiveTests() {
        Map<String,String> active = new LinkedHashMap<>();
        for (String e: ACTIVE_AB_TESTING_KEYS_AND_VALUES.keySet()) {
            String variant = abTestSource.get(e);
            if(!variant.isEmpty()) {
                active.put(e,variant);
            }
        }
        return active;
    }
}

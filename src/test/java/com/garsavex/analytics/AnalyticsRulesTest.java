/*
 * Checks two analytics rules under Robolectric: when a repeated screen view reaches the back ends,
 * and how a user override of an A/B variant relates to the configured source. The screen-view test
 * uses reflection to replace the manager's analyzer list with a proxy that records screen names.
 * It also rewinds the manager's last-forwarded timestamp so that minutes seem to pass. The A/B
 * test drives the config singleton with map sources and overrides.
 */
package com.garsavex.analytics;

import com.garsavex.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The app's own rules around the analytics back ends. */
public class AnalyticsRulesTest extends AppTestCase {

    @Test
    public void repeatedScreenViewIsForwardedOnlyAfterAnotherScreenOrHalfAnHour() throws Exception {
        // The recorder must be in place before the first logScreenView, or early calls go to the
        // previous analyzers and the expected list comes up short.
        List<String> forwarded = recordForwardedScreenViews();
        AnalyticsManager analytics = AnalyticsManager.getInstance();

        analytics.logScreenView(StaticScreenView.MAP, null);
        // A second MAP with no other screen between and no time passed is dropped.
        analytics.logScreenView(StaticScreenView.MAP, null);
        analytics.logScreenView(StaticScreenView.POI_DETAIL, null);
        // MAP after POI_DETAIL counts as a new screen and is forwarded.
        analytics.logScreenView(StaticScreenView.MAP, null);
        // 29 minutes is just under the half-hour, so the next MAP is still dropped.
        forwardedMinutesAgo(29);
        analytics.logScreenView(StaticScreenView.MAP, null);
        // At exactly 30 minutes the repeat is forwarded again.
        forwardedMinutesAgo(30);
        analytics.logScreenView(StaticScreenView.MAP, null);

        String map = StaticScreenView.MAP.getScreenName();
        // Six calls yield four forwards: MAP, POI_DETAIL, MAP after another screen, and MAP after
        // 30 minutes.
        assertEquals(Arrays.asList(map, StaticScreenView.POI_DETAIL.getScreenName(), map, map), forwarded);
    }

    @Test
    public void userOverrideOfAnAbVariantWinsOverTheSourceUntilCleared() {
        RuntimeEnvironment.getApplication();
        AbTestConfig config = AbTestConfig.get();
        String key = AbTestConfig.KEY_BANNER_VS_NATIVE_ADS;
        config.initialize(new MapAbTestSource(Collections.singletonMap(key, "A")));
        assertEquals("A", config.getVariant(key, "default"));

        config.setOverride(key, "B");
        assertEquals("B", config.getVariant(key, "default"));
        // getActiveTests still reports the source's value, so an override changes only what
        // getVariant returns.
        assertEquals("A", config.getActiveTests().get(key));

        // An empty override clears it, and the source's "A" shows again.
        config.setOverride(key, "");
        assertEquals("A", config.getVariant(key, "default"));
        // Re-initialising with an empty source drops the key, so the caller's default comes back
        // and no cleared override lingers.
        config.initialize(new MapAbTestSource());
        assertEquals("default", config.getVariant(key, "default"));
    }

    /**
     * The last forwarded screen view taken back in time, as the wall clock passing would (Robolectric
     * does not move the wall clock).
     */
    private static void forwardedMinutesAgo(long minutes) throws Exception {
        Field time = AnalyticsManager.class.getDeclaredField("mLastScreenViewTime");
        time.setAccessible(true);
        // Minutes become milliseconds before now; for example, 30 minutes sets the field to
        // 1,800,000 ms in the past.
        time.setLong(AnalyticsManager.getInstance(), System.currentTimeMillis() - minutes * 60000);
    }

    /** Puts a recording back end in place of the analyzers' stand-ins. */
    private static List<String> recordForwardedScreenViews() throws Exception {
        RuntimeEnvironment.getApplication();
        List<String> forwarded = new ArrayList<>();
        Analyzer recorder = (Analyzer) Proxy.newProxyInstance(Analyzer.class.getClassLoader(), new Class<?>[]{Analyzer.class},
                (proxy, method, args) -> {
                    // Other Analyzer methods reach the proxy as well but are ignored, and every
                    // call returns null.
                    if (method.getName().equals("logScreenView")) {
                        forwarded.add(((ScreenView) args[0]).getScreenName());
                    }
                    return null;
                });
        Field analyzers = AnalyticsManager.class.getDeclaredField("mAnalyzers");
        analyzers.setAccessible(true);
        // The whole list is replaced by a mutable one holding only the recorder, so the manager
        // forwards to nothing else.
        analyzers.set(AnalyticsManager.getInstance(), new ArrayList<>(Collections.singletonList(recorder)));
        return forwarded;
    }
}

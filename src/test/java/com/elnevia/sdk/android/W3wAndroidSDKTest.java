/*
 * Robolectric tests that load the offline SDK for one language through W3wAndroidSDKFactory and
 * check geocoding both ways, autosuggest with a focus and a clipping box, and null results for
 * malformed addresses. Each test calls load, which waits for the factory's asynchronous callback
 * by sleeping and draining the main looper in a bounded loop.
 */
package com.elnevia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.autosuggest.clip.ClipBBox;
import com.elnevia.common.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The SDK loaded from the sample data in assets/elnevia, used as ElneViaSdkManager uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class W3wAndroidSDKTest {
    /**
     * Serves as both the geocoding input and the autosuggest focus.
     */
    private static final LatLng VIENNA = new LatLng(48.186825, 16.355263);

    @Test
    public void positionGivesWordsThatGiveBackTheSameSquare() throws Exception {
        for (String language : new String[]{"en", "de"}) {
            W3wAndroidSDK sdk = load(language);
            W3wPosition square = sdk.reverseGeocode(VIENNA);
            // The 1e-6 degree tolerance still passes when the point lies on the square's edge
            // after floating-point rounding.
            assertTrue(square.swLat <= VIENNA.lat + 1e-6 && VIENNA.lat - 1e-6 <= square.neLat);
            assertTrue(square.swLng <= VIENNA.lng + 1e-6 && VIENNA.lng - 1e-6 <= square.neLng);

            // The round trip must return the same words and a centre inside the original square.
            W3wPosition back = sdk.forwardGeocode(square.threeWordAddr);
            assertEquals(square.threeWordAddr, back.threeWordAddr);
            assertTrue(square.swLat <= back.centreLatLng.lat && back.centreLatLng.lat <= square.neLat);
            assertTrue(square.swLng <= back.centreLatLng.lng && back.centreLatLng.lng <= square.neLng);
        }
    }

    @Test
    public void partialAddressSuggestsTheAddressNearTheFocus() throws Exception {
        W3wAndroidSDK sdk = load("en");
        String words = sdk.reverseGeocode(VIENNA).threeWordAddr;
        // the address with its last letter still to type
        String partial = words.substring(0, words.length() - 1);

        ClipBBox clip = new ClipBBox(49, 17, 47, 15);
        // Asks for at most two suggestions; the test then expects exactly two.
        List<Suggestion> suggestions = sdk.autosuggest(partial, VIENNA, clip, 2);

        assertEquals(2, suggestions.size());
        assertEquals(words, suggestions.get(0).words);
        assertEquals("Vienna", suggestions.get(0).nearestPlaceName);
        assertEquals("at", suggestions.get(0).country);
        // The second suggestion must pass this box's keep test, showing the clip was applied.
        assertTrue(clip.keep(suggestions.get(1).latLng));
    }

    @Test
    public void addressThatIsNotOneIsRejected() throws Exception {
        W3wAndroidSDK sdk = load("en");
        // Each malformed input is expected to give null rather than throw.
        assertNull(sdk.forwardGeocode("qqqq.xxxx.zzzz"));
        assertNull(sdk.forwardGeocode("two.words"));
        assertNull(sdk.forwardGeocode("with.digits.42"));
    }

    /** Loads the SDK as ElneViaSdkManager does; the listener is told on the main thread. */
    private static W3wAndroidSDK load(String language) throws InterruptedException {
        // One-element arrays let the anonymous listener hand its result back to this method.
        final W3wAndroidSDK[] loaded = new W3wAndroidSDK[1];
        final Exception[] failed = new Exception[1];
        new W3wAndroidSDKFactory(RuntimeEnvironment.getApplication(), language, new W3wLoadedListener() {
            @Override
            public void loaded(W3wAndroidSDK sdk) {
                loaded[0] = sdk;
            }

            @Override
            public void fail(Exception error) {
                failed[0] = error;
            }
        }).init();
        // Bounded to 1500 rounds of 20 ms, about 30 seconds plus idling time.
        for (int i = 0; i < 1500 && loaded[0] == null && failed[0] == null; i++) {
            Thread.sleep(20);
            // The listener runs on the main thread, so the main looper must be drained for it to
            // be called.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(failed[0]);
        // A timeout leaves both slots null and fails here.
        assertNotNull(loaded[0]);
        return loaded[0];
    }
}

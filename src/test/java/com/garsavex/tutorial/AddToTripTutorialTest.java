/*
 * Checks when the add-to-trip hint appears on the place detail screens of three downloaded guides.
 * hintShown opens a place and lets time pass four times so that a delayed hint can appear. It then
 * reads the visible texts for the hint message and finishes the activity, so that each opening
 * starts from a fresh screen.
 */
package com.garsavex.tutorial;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.activities.Screens;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The "add to trip" hint on the place detail screen: once per guide, at most twice in all. */
@Config(qualifiers = "w360dp-h1600dp")
public class AddToTripTutorialTest extends AppTestCase {

    @Test
    public void hintComesOncePerGuideAndTwiceInAll() throws Exception {
        Guide rome = DownloadedGuides.download(DownloadedGuides.ROME);
        Guide vienna = DownloadedGuides.download(DownloadedGuides.VIENNA);
        Guide paris = DownloadedGuides.download(DownloadedGuides.PARIS);

        // Rome's first place shows the hint and a second Rome place does not. Vienna shows it as a
        // new guide, and Paris does not, because both showings are used up.
        assertTrue(hintShown(rome, 3001));
        assertFalse(hintShown(rome, 3002));
        assertTrue(hintShown(vienna, 1001));
        assertFalse(hintShown(paris, 2001));
    }

    private boolean hintShown(Guide guide, int locationId) throws Exception {
        PlaceDetailActivity activity = DownloadedGuides.openPlaces(guide, locationId);
        for (int i = 0; i < 4; i++) {
            Screens.passTime();
        }
        boolean shown = Screens.texts(activity).contains(activity.getString(R.string.tutorial_message_add_to_trip));
        activity.finish();
        return shown;
    }
}

/*
 * Tests the place screen of a downloaded guide under Robolectric, on a 360dp by 2400dp screen.
 * Each test downloads a guide and opens one of its places, mostly through open(), which waits
 * until the address view exists. It then clicks a control and checks the texts on screen or the
 * intent that was started. Robolectric does not launch a started activity on its own, so several
 * tests build it from the captured intent and read what its WebView was given through shadows.
 */
package com.garsavex.activities.placedetail;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.LocationMediaGalleryActivity;
import com.garsavex.activities.RelatedToursListActivity;
import com.garsavex.activities.Screens;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A place of a downloaded guide opened from its chapter, as the chapter's list opens it. */
@Config(qualifiers = "w360dp-h2400dp")
public class PlaceDetailActivityTest extends AppTestCase {

    /**
     * These are location ids inside the downloaded guides; the tests use the first two with ROME
     * and the last with VIENNA.
     */
    private static final int COLOSSEUM = 3001;
    private static final int ROSCIOLI = 3005;
    private static final int MUSEUM_OF_ART_HISTORY = 1003;

    @Test
    public void showsThePlaceAndRevealsItsThreeWordAddressOnTap() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.ROME, COLOSSEUM);
        List<String> texts = Screens.texts(activity);
        // The full list of texts is the failure message, so a failed check shows what the screen
        // held.
        assertTrue(texts.toString(), texts.contains("Colosseum") && texts.contains("Sight") && texts.contains("Facts"));
        assertNotNull(Screens.findText(activity.getWindow().getDecorView(), "The largest amphitheatre of the Roman world."));

        activity.findViewById(R.id.elnevia_address_copy_on_tap_view).performClick();
        // The expected words come from the same SDK singleton for these coordinates, so the check
        // below passes only if the view shows the address of this exact point.
        String words = ElneViaSdkManager.getInstance().reverseGeocode(41.89021, 12.49223).words;
        // The address must be three runs of letters joined by dots; \p{L} also accepts non-ASCII
        // letters. For example, "alpha.beta.gamma" matches, but "alpha.beta" does not.
        assertTrue(words, words.matches("\\p{L}+\\.\\p{L}+\\.\\p{L}+"));
        // Only the address view's own texts are searched, not the whole screen.
        assertTrue(Screens.textsOf(activity.findViewById(R.id.elnevia_address_copy_on_tap_view)).contains(words));
    }

    @Test
    public void descriptionOpensInTheWebView() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.ROME, COLOSSEUM);
        Screens.findText(activity.getWindow().getDecorView(), "The largest amphitheatre").performClick();

        Intent page = waitForStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The WebViewActivity is built from the captured intent so that the test can read the data
        // it loaded.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("Colosseum", web.getTitle().toString());
        // The shadow keeps the last loadDataWithBaseURL call, and its data field is the HTML
        // string the page was given.
        String html = shadowOf(Screens.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("The ticket also covers the Roman Forum"));
    }

    @Test
    public void galleryShowsThePlacesImages() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.ROME, COLOSSEUM);
        activity.findViewById(R.id.PoiDetailFragment_ButtonGallery).performClick();

        Intent gallery = waitForStartedActivity();
        assertEquals(LocationMediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        LocationMediaGalleryActivity screen = Robolectric.buildActivity(LocationMediaGalleryActivity.class, gallery).setup().get();
        // Thumbnails are added asynchronously, so the test polls until both of the place's images
        // are there.
        waitFor(() -> ((android.view.ViewGroup) screen.findViewById(R.id.ssc_gallery__drawer_thumbnails)).getChildCount() == 2);
        // "1/2" means the first of two images is shown.
        assertTrue(Screens.texts(screen).toString(), Screens.texts(screen).contains("Colosseum 1/2"));
    }

    @Test
    public void toursButtonListsThePlacesTours() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.ROME, COLOSSEUM);
        // The price label appears only after the tours are loaded, so the button is clicked after
        // that.
        waitFor(() -> Screens.texts(activity).contains("Book a tour from €69.00"));
        activity.findViewById(R.id.PoiDetailFragment_ButtonRelatedTours).performClick();

        Intent tours = waitForStartedActivity();
        assertEquals(RelatedToursListActivity.class.getName(), tours.getComponent().getClassName());
        RelatedToursListActivity screen = Robolectric.buildActivity(RelatedToursListActivity.class, tours).setup().get();
        waitFor(() -> {
            Screens.passTime();
            return Screens.texts(screen).contains("Colosseum Underground Tour");
        });
    }

    @Test
    public void restaurantShowsItsPriceLevelAndTableBooking() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.ROME, ROSCIOLI);
        // The rating text "Excellent" marks the restaurant's details as loaded.
        waitFor(() -> Screens.texts(activity).contains("Excellent"));
        List<String> texts = Screens.texts(activity);
        // A restaurant shows a price level and table booking, and it must not show the ticket
        // button.
        assertTrue(texts.toString(), texts.contains("$$$") && texts.contains("Book a table") && !texts.contains("Book now"));
    }

    @Test
    public void wikipediaChapterOpensItsPageOnline() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.ROME, COLOSSEUM);
        Screens.findText(activity.getWindow().getDecorView(), "Read more on Wikipedia").performClick();

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, waitForStartedActivity()).setup().get();
        String url = shadowOf(Screens.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The online page is loaded as a URL, and its path ends with the place id, 3001, which is
        // COLOSSEUM.
        assertTrue(url, url.endsWith("/chapter/3001"));
    }

    @Test
    public void wikipediaChapterShowsOffline() throws Exception {
        // The guide is downloaded before the network is cut, so only the opening of the place runs
        // offline.
        Guide rome = DownloadedGuides.download(DownloadedGuides.ROME);
        // With no active network info, the app sees itself as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // open() is not used here; instead, the test polls for the offline link.
        PlaceDetailActivity activity = DownloadedGuides.openPlaces(rome, COLOSSEUM);
        waitFor(() -> {
            Screens.passTime();
            return Screens.findText(activity.getWindow().getDecorView(), "Go online to read more") != null;
        });
        Screens.findText(activity.getWindow().getDecorView(), "Go online to read more").performClick();

        Intent chapter = waitForStartedActivity();
        assertEquals(LocationChapterActivity.class.getName(), chapter.getComponent().getClassName());
        LocationChapterActivity screen = Robolectric.buildActivity(LocationChapterActivity.class, chapter).setup().get();
        String html = shadowOf(Screens.find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        // Offline, the chapter's text from the downloaded guide is passed as data, not as a URL.
        assertTrue(html, html.startsWith("<p>Guided visits also open the underground passages"));
        // The offline chapter opens with no dialog on top of it.
        assertFalse(screen.getDialogManager().isShowingDialog());
    }

    @Test
    public void unpaidGuideKeepsThePreviewRestrictionOnTheDescription() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.VIENNA, MUSEUM_OF_ART_HISTORY);
        // the description lies under the restriction overlay, whose button leads to the purchase
        assertNotNull(activity.findViewById(R.id.PreviewRestrictionOverlay_PoiDetail_Description));
        // A click on the text under the overlay must start nothing; a null from
        // getNextStartedActivity means no intent was sent.
        Screens.findText(activity.getWindow().getDecorView(), "Old masters").performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        activity.findViewById(R.id.PreviewRestrictionOverlay_PoiDetail_Description_Button).performClick();
        assertEquals(PurchaseActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    /**
     * Downloads the guide, opens the place screen at the location, and passes time until the
     * address view exists. The callers' checks rely on this wait for the place's content to be
     * laid out.
     */
    private static PlaceDetailActivity open(int guideId, int locationId) throws Exception {
        PlaceDetailActivity activity = DownloadedGuides.openPlaces(DownloadedGuides.download(guideId), locationId);
        waitFor(() -> {
            Screens.passTime();
            return activity.findViewById(R.id.elnevia_address_copy_on_tap_view) != null;
        });
        return activity;
    }

    @Test
    public void aTapOnATripDayAddsThePlace() throws Exception {
        PlaceDetailActivity activity = open(DownloadedGuides.ROME, COLOSSEUM);
        // the tutorial that may point at the button a second after the place shows
        Screens.passTime();
        Screens.passTime();
        Screens.passTime();
        // The tutorial shows only sometimes, so it is dismissed only when its text is found.
        if (Screens.findText(activity.getWindow().getDecorView(), "Add this place to a trip.") != null) {
            Screens.tap(Screens.findText(activity.getWindow().getDecorView(), "OK"));
        }

        Screens.tap(activity.findViewById(R.id.PoiDetailFragment_ButtonTrip));
        // The trip picker lists days as date_day views, and a tap on the first one adds the place
        // to that day.
        waitFor(() -> activity.findViewById(R.id.date_day) != null);
        Screens.tap(activity.findViewById(R.id.date_day));
        // The label counts the trips that hold this place, so "In 1 trips" confirms the add.
        waitFor(() -> Screens.texts(activity).contains("In 1 trips"));
    }
}

/*
 * Each test downloads the Rome guide through DownloadedGuides, opens its start screen and waits
 * until the chapters show before tapping texts the way a finger does. open checks which screen a
 * tap started, builds that screen from the recorded intent and passes looper time until the
 * expected texts are visible; shows likewise passes time before reading texts. Because only
 * visible views are read, the tall screen qualifier gives room for more rows than a phone-sized
 * screen, and the flights test makes it taller still while supplying a position and the server
 * configuration before the guide opens.
 */
package com.garsavex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garsavex.AppState;
import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.network.ServerConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A downloaded guide opened as from the start screen's guide card: its start screen lists the
 * chapters, a chapter lists its places and a place opens its detail screen; the flights chapter
 * opens the flight search.
 */
@Config(qualifiers = "w360dp-h3200dp")
public class GuideStartActivityTest extends AppTestCase {

    @Test
    public void showsTheChaptersAndTheirPlaces() throws Exception {
        GuideStartActivity activity = startRome();
        List<String> texts = Screens.texts(activity);
        // The texts are the failure message; titles and the place count must all be visible on the
        // start screen.
        assertTrue(texts.toString(), texts.contains("Introduction") && texts.contains("Attractions") && texts.contains("4 places"));

        // The chapter's grid must show all five names before the test goes on.
        Activity places = open(activity, "Attractions", PoiGridActivity.class,
                "Colosseum", "Pantheon", "Trevi Fountain", "Vatican Museums", "Colosseum Underground Tour");

        // Only the intent the tap started is checked; the detail screen itself is not built.
        Screens.tap(Screens.findText(places.getWindow().getDecorView(), "Pantheon"));
        assertEquals(PlaceDetailActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsThePlacesWhoseNameMatches() throws Exception {
        Activity search = open(startRome(), "Search", TopLevelGuidePoiSearchActivity.class, "Colosseum", "Hotel Hassler Roma");
        SearchView query = search.findViewById(R.id.search_view);
        // false filters without submitting; the lowercase query still finds Trevi Fountain, so
        // matching ignores case.
        query.setQuery("trevi", false);
        waitFor(() -> !shows(search, "Colosseum") && shows(search, "Trevi Fountain"));

        query.setQuery("nowhere", false);
        // A query matching nothing shows the empty-result text instead of any place.
        waitFor(() -> shows(search, "No results") && !shows(search, "Trevi Fountain"));
    }

    @Test
    public void filterNarrowsTheChapterUntilCleared() throws Exception {
        Activity places = open(startRome(), "Attractions", PoiGridActivity.class, "Colosseum", "Vatican Museums");
        Screens.tap(Screens.findText(places.getWindow().getDecorView(), "Filter"));
        Intent filter = waitForStartedActivity();
        // Built from the intent the tap started, so its result can be handed back to the grid
        // below.
        PlaceFilterActivity screen = Robolectric.buildActivity(PlaceFilterActivity.class, filter).setup().get();
        waitFor(() -> shows(screen, "Museum / Gallery"));
        // Choosing a category brings up the confirm button, which is tapped once it is visible.
        Screens.tap(Screens.findText(screen.getWindow().getDecorView(), "Sight"));
        waitFor(() -> Screens.find(screen.getWindow().getDecorView(), FloatingActionButton.class) != null);
        Screens.tap(Screens.find(screen.getWindow().getDecorView(), FloatingActionButton.class));

        // The filter screen's result code and intent reach the grid as the activity result for the
        // filter intent, the way the platform would return them.
        shadowOf(places).receiveResult(filter, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // With the filter applied, the overlay shows, Vatican Museums stays and the Colosseum is
        // gone.
        waitFor(() -> shows(places, "Filters applied") && shows(places, "Vatican Museums") && !shows(places, "Colosseum"));

        // Closing the overlay clears the filter and brings both places back.
        places.findViewById(R.id.filters_applied_overlay_close).performClick();
        waitFor(() -> !shows(places, "Filters applied") && shows(places, "Colosseum") && shows(places, "Vatican Museums"));
    }

    @Test
    public void galleryVirtualChapterAndGuidedToursOpenTheirScreens() throws Exception {
        GuideStartActivity activity = startRome();
        Activity gallery = open(activity, "Photo gallery", ServerSideChapterGalleryActivity.class, "Photo gallery");
        ViewGroup thumbnails = gallery.findViewById(R.id.ssc_gallery__drawer_thumbnails);
        // The thumbnails are added after loading; three are expected, the first with the caption
        // checked below.
        waitFor(() -> thumbnails.getChildCount() == 3);
        assertEquals("[The Colosseum at dusk]", Screens.textsOf(thumbnails.getChildAt(0)).toString());

        Activity sights = open(activity, "Sights", VirtualChapterGridActivity.class, "Colosseum", "Pantheon", "Trevi Fountain");
        // The virtual chapter holds only its three sights, so a place of the full chapter is
        // absent.
        assertFalse(shows(sights, "Vatican Museums"));

        open(activity, "Guided tours", ToursGridActivity.class, "Ancient Rome Walk");
    }

    @Test
    @Config(qualifiers = "w360dp-h4000dp")
    public void flightsChapterOpensTheFlightSearchFromTheUsersPosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and a simulated position in Berlin give the app a location for its flight
        // offer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(berlin);
        // as the app's startup does
        ServerConfig.refresh();
        // The guide opens only once the configuration is in AppState.
        waitFor(() -> AppState.getInstance().getServerConfig() != null);

        GuideStartActivity activity = Robolectric.buildActivity(GuideStartActivity.class,
                GuideStartActivity.newIntent(DownloadedGuides.download(DownloadedGuides.ROME), app)).setup().get();
        // The offer text comes from the server; its airport codes are the ones the flight search
        // URL carries below.
        waitFor(() -> shows(activity, "Frankfurt (FRA) → Rome Fiumicino (FCO) from US$146"));
        Screens.tap(Screens.findText(activity.getWindow().getDecorView(), "Flights"));

        Intent flights = waitForStartedActivity();
        assertEquals(FlightBookingActivity.class.getName(), flights.getComponent().getClassName());
        FlightBookingActivity search = Robolectric.buildActivity(FlightBookingActivity.class, flights).setup().get();
        // The flight search is a web view; its last loaded URL carries the origin and destination
        // codes of the offer.
        String url = shadowOf(Screens.find(search.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.contains("/flights?from=FRA&to=FCO"));
    }

    /**
     * Guided tours showing is taken as the sign that the chapter list is filled.
     */
    private static GuideStartActivity startRome() throws Exception {
        GuideStartActivity activity = Robolectric.buildActivity(GuideStartActivity.class,
                GuideStartActivity.newIntent(DownloadedGuides.download(DownloadedGuides.ROME), RuntimeEnvironment.getApplication())).setup().get();
        waitFor(() -> shows(activity, "Guided tours"));
        return activity;
    }

    /** Taps the text on the screen and opens the screen that starts, once it shows the texts. */
    private static <T extends Activity> T open(Activity from, String text, Class<T> next, String... shown) throws Exception {
        Screens.tap(Screens.findText(from.getWindow().getDecorView(), text));
        Intent intent = waitForStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Only create runs first, so the subscriber methods EventBus found during create are
        // opened before start and resume can deliver events to them.
        ActivityController<T> controller = Robolectric.buildActivity(next, intent).create();
        ArtReflection.openEventBusSubscribers();
        T screen = controller.start().resume().visible().get();
        waitFor(() -> {
            // Time passes on every poll, so delayed and debounced loading can run between checks.
            Screens.passTime();
            return Screens.texts(screen).containsAll(Arrays.asList(shown));
        });
        return screen;
    }

    private static boolean shows(Activity activity, String text) {
        // Passing time first lets pending delayed work change the screen before its texts are
        // read.
        Screens.passTime();
        return Screens.texts(activity).contains(text);
    }
}

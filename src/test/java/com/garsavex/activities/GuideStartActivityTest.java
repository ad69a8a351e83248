package com.garsavex.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.garsavex.AppState;
import com.garsavex.AppTestCase;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A downloaded guide opened as from the start screen's guide card: its start screen lists the
 * chapters, a chapter lists its places and a place opens its detail screen; the flights chapter
 * opens the flight search.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class GuideStartActivityTest extends AppTestCase {

    @Test
    public void showsTheChaptersAndTheirPlaces() throws Exception {
        Guide rome = DownloadedGuides.download(DownloadedGuides.ROME);
        GuideStartActivity activity = Robolectric.buildActivity(GuideStartActivity.class,
                GuideStartActivity.newIntent(rome, RuntimeEnvironment.getApplication())).setup().get();
        waitFor(() -> Screens.texts(activity).contains("Gastronomy"));
        List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("Introduction") && texts.contains("Attractions") && texts.contains("4 places"));

        Screens.tap(Screens.findText(activity.getWindow().getDecorView(), "Attractions"));
        Intent chapter = waitForStartedActivity();
        assertEquals(PoiGridActivity.class.getName(), chapter.getComponent().getClassName());
        ActivityController<PoiGridActivity> controller = Robolectric.buildActivity(PoiGridActivity.class, chapter).create();
        ArtReflection.openEventBusSubscribers();
        PoiGridActivity places = controller.start().resume().visible().get();
        waitFor(() -> {
            Screens.passTime();
            return Screens.texts(places).containsAll(java.util.Arrays.asList("Colosseum", "Pantheon", "Trevi Fountain", "Vatican Museums"));
        });

        Screens.tap(Screens.findText(places.getWindow().getDecorView(), "Pantheon"));
        assertEquals(PlaceDetailActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h2400dp")
    public void flightsChapterOpensTheFlightSearchFromTheUsersPosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(berlin);
        // as the app's startup does
        ServerConfig.refresh();
        waitFor(() -> AppState.getInstance().getServerConfig() != null);

        GuideStartActivity activity = Robolectric.buildActivity(GuideStartActivity.class,
                GuideStartActivity.newIntent(DownloadedGuides.download(DownloadedGuides.ROME), app)).setup().get();
        waitFor(() -> {
            Screens.passTime();
            return Screens.texts(activity).contains("Frankfurt (FRA) → Rome Fiumicino (FCO) from US$146");
        });
        Screens.tap(Screens.findText(activity.getWindow().getDecorView(), "Flights"));

        Intent flights = waitForStartedActivity();
        assertEquals(FlightBookingActivity.class.getName(), flights.getComponent().getClassName());
        FlightBookingActivity search = Robolectric.buildActivity(FlightBookingActivity.class, flights).setup().get();
        String url = shadowOf(Screens.find(search.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.contains("/flights?from=FRA&to=FCO"));
    }
}

/*
 * Checks trip syncing and optimization, plus the config, review and feedback calls, against the
 * test content server. The first test signs up, creates a trip and pins three Vienna sights on its
 * first day through pin. It syncs, asks the server to optimize that day and then undo it, and
 * after each step syncs again and reads the stored order back through places. The second test
 * waits for a sticky EventBus event from an asynchronous config refresh, then posts a review and a
 * content correction as a newly signed-up user.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.AppTestCase;
import com.garsavex.activities.placedetail.PoiFeedbackItem;
import com.garsavex.activities.placedetail.PoiFeedbackItemType;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.network.api.AddReviewRequest;
import com.garsavex.network.api.ContentFeedbackRequest;
import com.garsavex.network.api.OptimizeTripRequest;
import com.garsavex.network.api.UndoTripOptimizationRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Trips synced and optimized on the content server, and the rest the app asks of it. */
public class TripsConfigContributionsTest extends AppTestCase {

    @Test
    public void syncedTripDayIsOptimizedOnTheServerAndUndone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager network = NetworkManager.getInstance();
        long userId = AccountsPurchasesTest.signUp(server, "tom@example.com", "secret1").getId();
        PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Vienna", 0, 1, userId, Language.en, null, false);
        // Days are themselves place-list mappings of the trip, and the first day is the one that
        // receives the pins.
        PlaceListToPlaceListItem day = TripPlannerDataHelper.getPlaceListDays(trip).get(0);
        // The pins go in as cathedral, then the outlying palace about 5 km away, then the central
        // palace about 1 km away, which is not the shortest walking order.
        UUID stephansdom = pin(trip, day, 48.20849, 16.37314, userId, context);
        UUID schoenbrunn = pin(trip, day, 48.18450, 16.31223, userId, context);
        UUID hofburg = pin(trip, day, 48.20380, 16.36170, userId, context);
        // The first sync uploads the local trip, so that the server knows the day id the optimize
        // request names.
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));

        UUID dayId = day.getPlaceListToPlaceListItemId();
        // Optimization happens only on the server; the new order shows up locally only after the
        // next sync.
        assertTrue(network.execute(new OptimizeTripRequest(dayId, MapProvider.TransportType.PEDESTRIAN, context, Language.en)).isApiStatusOK());
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));
        // Walking from the cathedral, the Hofburg (about 1 km away) now comes before Schönbrunn
        // (about 5 km away).
        assertEquals(Arrays.asList(stephansdom, hofburg, schoenbrunn), places(trip));

        assertTrue(network.execute(new UndoTripOptimizationRequest(dayId, context, Language.en)).isApiStatusOK());
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));
        // Undo restores the order in which the pins were added.
        assertEquals(Arrays.asList(stephansdom, schoenbrunn, hofburg), places(trip));
    }

    @Test
    public void serverConfigRefreshesAndReviewAndContentFeedbackAreAccepted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager network = NetworkManager.getInstance();
        // Any sticky event left by an earlier refresh is removed first; otherwise the wait below
        // could end at once on old config.
        EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        ServerConfig.refresh();
        waitFor(() -> EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class) != null);
        ServerConfig config = EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class).getServerConfig();
        assertTrue(config.isStatusOK());
        // The config sent by the server maps ä to the transliteration ae.
        assertEquals("ae", config.getStringTransliterations().get("ä"));

        AccountsPurchasesTest.signUp(server, "eva@example.com", "secret1");
        // The review is posted after a sign-up, and a positive review id marks it as accepted.
        assertTrue(network.execute(new AddReviewRequest(context, Language.en, 1001, "Worth the climb up the tower.")).getReviewId() > 0);

        // The feedback item holds the current title, and setValue gives the corrected title that
        // the request sends.
        PoiFeedbackItem title = new PoiFeedbackItem(PoiFeedbackItemType.TITLE, "Title", 0, "St. Stephen's Cathedral", 0);
        title.setValue("Stephansdom");
        assertTrue(network.execute(new ContentFeedbackRequest(1001, 1, "eva@example.com", Collections.singletonList(title), context, Language.en)).isApiStatusOK());
    }

    /** A pin added to the day as the trip planner adds it; returns its item id. */
    private static UUID pin(PlaceList trip, PlaceListToPlaceListItem day, double latitude, double longitude, long userId, Context context) throws Exception {
        Guide vienna = new Guide();
        vienna.setGuideId(1);
        vienna.setLanguage(Language.en);
        // A custom pin is created for guide 1 in English, and its place list item is then added to
        // the day.
        PlaceListItem item = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.DEFAULT, "Pin", latitude, longitude, null, null, vienna, userId, context, false).getPlaceListItem();
        assertTrue(TripPlannerDataHelper.addItemToDay(trip, day, item));
        return item.getPlaceListItemId();
    }

    /** The places of the trip in the order of their stored sequence, separators left out. */
    private static List<UUID> places(PlaceList trip) throws Exception {
        List<UUID> places = new ArrayList<>();
        for (PlaceListToPlaceListItem mapping : DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao().queryBuilder()
                .orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, true).where().eq(PlaceListToPlaceListItem.COLUMN_PLACELIST_ID, trip.getPlaceListId()).query()) {
            // Rows with a sequence of 1 or lower are the separators and are skipped; every higher
            // row is a place.
            if (mapping.getSequence() > 1) {
                places.add(mapping.getPlaceListItem().getPlaceListItemId());
            }
        }
        return places;
    }
}

package com.garsavex.database;

import android.content.Context;
import android.location.Location;

import com.garsavex.AppTestCase;
import com.garsavex.activities.placedetail.LoadPoiDetailAsync;
import com.garsavex.activities.placedetail.PoiDetail;
import com.garsavex.activities.placedetail.PoiDetailLoadedEvent;
import com.garsavex.background.tasks.DownloadFacilitiesTask;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchProvider;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FactType;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.services.download.Mode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The guide data as the app reads it: guide 1 (Vienna) downloaded from the content server by the
 * app's download task into the guide database, then the queries the screens run on it.
 */
public class GuideDataTest extends AppTestCase {
    private Context context;
    private TransientGuide guide;

    @Before
    public void downloadGuide() {
        context = RuntimeEnvironment.getApplication();
        // the server stand-in restarts for every test (a device's server does not): no pooled connection of an earlier test
        NetworkManager.getInstance().resetRequestHandler();
        DBHelperFactory.removeHelpers();
        GuideManager.getInstance().refreshServerListedGuides(0, Language.en);
        guide = GuideManager.getInstance().getCachedServerListedGuide(1, Language.en);
        // a preview download as the purchase screen starts it: acquired unpaid, then guide and facilities
        GuideManager.getInstance().acquireGuide(guide, null, false, null, null, 0, 0);
        assertTrue(new DownloadGuideTask(guide, context, Mode.download).performTaskWork().isSuccess());
        assertTrue(new DownloadFacilitiesTask(guide, context).performTaskWork().isSuccess());
    }

    /** The core database records the download: My Guides and the guide databases the start-up opens. */
    @Test
    public void downloadedGuideIsRecordedInTheCoreDatabase() throws Exception {
        GuideList guides = GuideManager.getInstance().updateGuideList(0, Language.en);
        assertEquals(1, guides.getImmutableMyGuidesList().size());
        assertTrue(guides.isDownloaded(1, Language.en));
        assertFalse(guides.isPurchased(1, 0));
        assertEquals(Collections.singletonList(1), DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao().getDistinctGuideIds());
    }

    /** Guide start: the top-level chapters by score; a chapter's places. */
    @Test
    public void chapterTree() throws Exception {
        List<ServerSideChapter> chapters = guide.getServerSideChapters();
        assertEquals("[Introduction, Attractions, Tours and activities, Gastronomy, Accommodations, Flights]", titles(chapters));
        ServerSideChapter attractions = chapters.get(1);
        assertTrue(attractions.hasChildPois());
        assertEquals("[St. Stephen's Cathedral, Schönbrunn Palace, Museum of Art History, Belvedere]", titles(attractions.getChildChapters()));
    }

    /** Place detail: the place with its facts by type in order, its reviews and its chapter text. */
    @Test
    public void placeDetail() {
        PoiDetailReceiver receiver = new PoiDetailReceiver();
        EventBus.getDefault().register(receiver);
        try {
            new LoadPoiDetailAsync(guide, 1001).run();
        } finally {
            EventBus.getDefault().unregister(receiver);
        }
        PoiDetail detail = receiver.detail;
        assertEquals("St. Stephen's Cathedral", detail.getGuideLocation().getName());
        assertEquals("[1, 7, 8]", detail.getFactTypeToFactsMap().keySet().toString());
        assertEquals("Stephansplatz 3, 1010 Vienna", detail.getFactTypeToFactsMap().get(FactType.ADDRESS.id).iterator().next().getValue());
        assertEquals(1, detail.getReviews().size());
        assertTrue(detail.getWikiChapter() != null);
    }

    public static class PoiDetailReceiver {
        PoiDetail detail;

        public void onEvent(PoiDetailLoadedEvent event) {
            detail = event.poiDetail;
        }
    }

    /** Map search: address facts match too; ranked by score over distance. */
    @Test
    public void mapSearch() {
        final Location stephansplatz = new Location("test");
        stephansplatz.setLatitude(48.2085);
        stephansplatz.setLongitude(16.3730);
        TwPoiPlaceSearchProvider search = new TwPoiPlaceSearchProvider(() -> stephansplatz, guide);
        final List<String> found = new ArrayList<>();
        search.search("platz", Collections.singletonList(PlaceSearchResultType.POI), (results, term, source) -> {
            for (PlaceSearchResult result : results) {
                found.add(result.getName());
            }
        });
        assertEquals("[St. Stephen's Cathedral, Museum of Art History]", found.toString());
    }

    /** Map pins: the best places of the shown types inside the map's box, chosen ids, and the trip pins' chapter check. */
    @Test
    public void mapPins() throws Exception {
        DatabaseHelper guides = DBHelperFactory.getHelper(1, DatabaseType.GUIDES);
        Set<LocationTypeFilterOption> sightsAndMuseums = new HashSet<>(Arrays.asList(new LocationTypeFilterOption(10), new LocationTypeFilterOption(11)));
        BoundingBox center = new BoundingBox(48.19, 48.21, 16.35, 16.39);
        assertEquals("[St. Stephen's Cathedral, Museum of Art History]",
                names(guides.getGuideLocationDao().getRankedGuideLocationsForTypes(guide, sightsAndMuseums, true, 2, center)));
        assertEquals("[Museum of Art History, Hotel Sacher]",
                names(guides.getGuideLocationDao().getGuideLocationsForIds(guide, Arrays.asList(1003, 1005, 1006), Arrays.asList(11, 21), 10, center)));
        assertTrue(guides.getCategoryLocationMappingDao().locationMappingExists(1001, 1, 0, Language.en));
        assertFalse(guides.getCategoryLocationMappingDao().locationMappingExists(1001, 1, 0, Language.de));
    }

    /** Near me: the guide's facilities of the shown types, nearest first, inside the map's box. */
    @Test
    public void facilitiesNearAPoint() throws Exception {
        DatabaseHelper facilities = DBHelperFactory.getHelper(1, DatabaseType.FACILITIES);
        List<FacilityType> types = facilities.getFacilityTypeDao().queryBuilder()
                .where().eq("language", Language.en).and().le("minZoomLevel", 14).query();
        Location opera = new Location("test");
        opera.setLatitude(48.2030);
        opera.setLongitude(16.3690);
        List<String> names = new ArrayList<>();
        for (Facility facility : facilities.getFacilityDao().getOrderedByDistance(types, guide, opera, new BoundingBox(48.19, 48.21, 16.36, 16.38), 10)) {
            names.add(facility.getFacilityName());
        }
        assertEquals("[Oper, Karlsplatz, Karlsplatz, Tourist Info Albertinaplatz, Stephansplatz]", names.toString());
    }

    private static String names(List<GuideLocation> places) {
        List<String> names = new ArrayList<>();
        for (GuideLocation place : places) {
            names.add(place.getName());
        }
        return names.toString();
    }

    private static String titles(List<ServerSideChapter> chapters) {
        List<String> titles = new ArrayList<>();
        for (ServerSideChapter chapter : chapters) {
            titles.add(chapter.getTitle());
        }
        return titles.toString();
    }
}

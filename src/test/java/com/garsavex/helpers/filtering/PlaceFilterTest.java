/*
 * Checks place filtering of guide 1 against its downloaded database. Before each test the guide is
 * acquired and downloaded synchronously. places() then reads the guide's places through the DAO
 * query with the given sort and type options. The first test opens the filter screen for a host
 * fragment, taps category and sort rows, and checks the result intent, the saved options and the
 * places they select. The others call the query directly with sort options and with per-type fact
 * filters.
 */
package com.garsavex.helpers.filtering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.services.download.Mode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Filtering the places of a guide: the filter screen as a place grid opens it, and the chosen
 * options applied to the guide's places the way the grid queries them.
 */
public class PlaceFilterTest extends AppTestCase {
    private Context context;
    private TransientGuide guide;

    @Before
    public void downloadGuide() {
        // Fields are reset here, before every test.
        context = RuntimeEnvironment.getApplication();
        // the server stand-in restarts for every test (a device's server does not): no pooled connection of an earlier test
        NetworkManager.getInstance().resetRequestHandler();
        // Cached database helpers are dropped so this test opens the guide's database freshly
        // downloaded below.
        DBHelperFactory.removeHelpers();
        // The server list has to be refreshed before the cached guide can be looked up by id.
        GuideManager.getInstance().refreshServerListedGuides(0, Language.en);
        guide = GuideManager.getInstance().getCachedServerListedGuide(1, Language.en);
        GuideManager.getInstance().acquireGuide(guide, null, false, null, null, 0, 0);
        // performTaskWork runs the download on this thread, so the database is in place when setup
        // ends; a failed download fails setup.
        assertTrue(new DownloadGuideTask(guide, context, Mode.download).performTaskWork().isSuccess());
    }

    @Test
    public void filterScreenReturnsAndKeepsTheChosenOptions() throws Exception {
        // setPersistChanges(true) makes the screen save its choice; the check against
        // loadSavedOptions(1) relies on it.
        PlaceFilterConfig config = new PlaceFilterConfig.Builder()
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
                .setGuideId(1).setPath("/1/").setDescendPath(true).setPersistChanges(true).build();
        PlaceFilterOptions defaults = PlaceFilterActivity.loadDefaultOptions(config, Language.en);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment is committed with commitNow so it is attached before show() uses it.
        Fragment grid = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(grid, "grid").commitNow();
        // The defaults are passed for both option arguments, so the screen opens on them.
        PlaceFilterActivity.show(config, defaults, defaults, "test", Language.en, 0xff3f51b5, grid, 1);
        Intent started = waitForStartedActivity();
        PlaceFilterActivity screen = Robolectric.buildActivity(PlaceFilterActivity.class, started).setup().get();

        // only the attractions, in alphabetical order
        tap(screen, CategoryFilterTabFragment.class, context.getString(R.string.filter_all_categories));
        tap(screen, CategoryFilterTabFragment.class, "Attractions");
        tap(screen, SortFilterTabFragment.class, context.getString(R.string.common_alphabet));
        screen.findViewById(R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent decodes to options that must equal what was saved for guide 1.
        PlaceFilterOptions chosen = PlaceFilterActivity.getResult(shadowOf(screen).getResultIntent());
        assertEquals(chosen, PlaceFilterActivity.loadSavedOptions(1));
        assertEquals("[Belvedere, Museum of Art History, Ringstrasse Walk, Schönbrunn Palace, St. Stephen's Cathedral]",
                places(chosen.placeSortOption, chosen.locationTypeFilterOptions, "/1/", null));
    }

    /** The sort criteria and directions of the sort tab, over all the guide's place types. */
    @Test
    public void placesSortedByPopularityDistanceAndName() throws Exception {
        // Only the location-type section is requested; its defaults supply every place type of the
        // guide.
        Set<LocationTypeFilterOption> all = PlaceFilterActivity.loadDefaultOptions(new PlaceFilterConfig.Builder()
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES).setGuideId(1).setPath("/1/").setDescendPath(true).build(),
                Language.en).locationTypeFilterOptions;
        Location opera = new Location("test");
        opera.setLatitude(48.2030);
        opera.setLongitude(16.3690);

        assertEquals("[St. Stephen's Cathedral, Schönbrunn Palace, Museum of Art History, Belvedere, Ringstrasse Walk, Café Central, Hotel Sacher]",
                places(PlaceSortOption.DEFAULT, all, "/1/", null));
        // Ascending distance from the opera: the closest place comes first.
        assertEquals("[Hotel Sacher, Ringstrasse Walk, Museum of Art History, St. Stephen's Cathedral, Café Central, Belvedere, Schönbrunn Palace]",
                places(new PlaceSortOption(PlaceSortCriterion.DISTANCE, true), all, "/1/", opera));
        // ascending false gives descending names, so "St." precedes "Sch" because 't' sorts after
        // 'c'.
        assertEquals("[St. Stephen's Cathedral, Schönbrunn Palace, Ringstrasse Walk, Museum of Art History, Hotel Sacher, Café Central, Belvedere]",
                places(new PlaceSortOption(PlaceSortCriterion.ALPHABET, false), all, "/1/", null));
    }

    /** A type's fact filters (text values, price range) narrow that type only; a type without them keeps all its places. */
    @Test
    public void factFiltersNarrowTheirOwnType() throws Exception {
        // Type 28 without fact filters keeps all its places.
        LocationTypeFilterOption cafes = new LocationTypeFilterOption(28);
        // Type 21 must match both its text values and its 40000–50000 price range; its place
        // passes and appears beside Café Central.
        assertEquals("[Café Central, Hotel Sacher]", places(PlaceSortOption.DEFAULT, setOf(cafes,
                new LocationTypeFilterOption(21, setOf(new TextFactFilterOption(9, setOf("4", "5")),
                        new PriceRangeFactFilterOption(11, 40000, 50000)))), "/1/", null));
        // With the price range 10000–20000, type 21's place drops out and only Café Central
        // remains.
        assertEquals("[Café Central]", places(PlaceSortOption.DEFAULT, setOf(cafes,
                new LocationTypeFilterOption(21, setOf(new PriceRangeFactFilterOption(11, 10000, 20000)))), "/1/", null));
        // A fact filter that no place of type 28 meets leaves an empty list.
        assertEquals("[]", places(PlaceSortOption.DEFAULT, setOf(
                new LocationTypeFilterOption(28, setOf(new TextFactFilterOption(10, setOf("3"))))), "/1/", null));
    }

    @SafeVarargs
    private static <T> Set<T> setOf(T... values) {
        // LinkedHashSet keeps the given order and drops duplicates.
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    private static void tap(PlaceFilterActivity screen, Class<?> tab, String label) throws Exception {
        // Waits until the row is present, then clicks it and idles so the tab can react before the
        // next tap.
        waitFor(() -> row(screen, tab, label) != null);
        row(screen, tab, label).performClick();
        idle();
    }

    /**
     * Returns the first matching row or null. Only fragments of the given tab class that have a
     * view are searched, and only the RecyclerView's current children, so a row not laid out
     * cannot be found.
     */
    private static View row(PlaceFilterActivity screen, Class<?> tab, String label) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (hasText(list.getChildAt(i), label)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares characters only, so styled text still matches a plain label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The places a grid shows for the options, as FilteringSscGridFragment queries them. */
    private String places(PlaceSortOption sort, Set<LocationTypeFilterOption> types, String path, Location location) throws Exception {
        // Query arguments follow the grid's call; location is null when the sort ignores distance.
        List<String> names = new ArrayList<>();
        for (GuideLocation place : DBHelperFactory.getHelper(1, DatabaseType.GUIDES).getGuideLocationDao()
                .getFilteredAndOrderedLocations(guide, location, sort.criterion, sort.ascending, types, path, true, null, false, 0, 0)) {
            names.add(place.getName());
        }
        return names.toString();
    }
}

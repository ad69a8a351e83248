/*
 * Opens the map screen for the downloaded Vienna guide with the intent extra the start screen
 * uses, and waits until the map view holds more than one annotation. The tests read annotation ids
 * from the map view's private annotations map by reflection. They also type into the search field
 * and poll the search adapter until a suggestion of the wanted result type appears.
 * Screens.passTime is called on every poll so queued work on the map screen keeps moving while
 * waiting.
 */
package com.garsavex.map;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.Screens;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.Guide;
import com.skobbler.ngx.map.SKMapSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The map of a downloaded guide, opened as the guide's start screen opens it (its map action). */
public class MapActivityTest extends AppTestCase {

    /**
     * Set before each test; every helper below reads views from it.
     */
    private MapActivity mActivity;

    @Before
    public void openTheGuideMap() throws Exception {
        Guide vienna = DownloadedGuides.download(DownloadedGuides.VIENNA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        // The guide travels under the "current_guide" key.
        intent.putExtra("current_guide", vienna);
        mActivity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // More than one annotation means the guide's places have been added.
        waitFor(() -> {
            Screens.passTime();
            return annotationIds().size() > 1;
        });
    }

    @Test
    public void showsTheGuidesPlacesAsAnnotations() throws Exception {
        // Ids 1001–1006 and 1101 must all be present; the failure message lists the ids found.
        assertTrue(annotationIds().toString(), annotationIds().containsAll(Arrays.asList(1001, 1002, 1003, 1004, 1005, 1006, 1101)));
    }

    @Test
    public void searchFindsAGuidePlaceByNameAndAThreeWordAddress() throws Exception {
        assertEquals("Hotel Sacher", search("Sacher", PlaceSearchResultType.POI).getName());

        // The words for these coordinates come from the SDK manager itself, so a search for them
        // must lead back to the same latitude.
        String words = ElneViaSdkManager.getInstance().reverseGeocode(48.20849, 16.37314).words;
        PlaceSearchResult address = search(words, PlaceSearchResultType.ELNEVIA);
        assertEquals(words, address.getName());
        assertEquals(48.20849, address.getLatitude(), 0.0001);
    }

    /** Types the term into the map's search field and waits for the first suggestion of the type. */
    private PlaceSearchResult search(String term, PlaceSearchResultType type) throws Exception {
        ((SearchView) mActivity.findViewById(R.id.search_view)).setQuery(term, false);
        // Suggestions are read from the adapter behind the AutoCompleteTextView, not from the
        // dropdown.
        MapSearchAdapter adapter = (MapSearchAdapter) ((AutoCompleteTextView) mActivity.findViewById(R.id.search_field)).getAdapter();
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final.
        PlaceSearchResult[] found = new PlaceSearchResult[1];
        waitFor(() -> {
            Screens.passTime();
            // Stops at the first match; items that are not MapSearchListResult, or are of another
            // type, are skipped.
            for (int i = 0; i < adapter.getCount() && found[0] == null; i++) {
                if (adapter.getItem(i) instanceof MapSearchListResult && ((MapSearchListResult) adapter.getItem(i)).getResult().getType() == type) {
                    found[0] = ((MapSearchListResult) adapter.getItem(i)).getResult();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The ids of the annotations on the map SDK stand-in's map view. */
    @SuppressWarnings("unchecked")
    private Set<Integer> annotationIds() throws Exception {
        // annotations is a private field keyed by annotation id, hence setAccessible before
        // reading it.
        Field annotations = SKMapSurfaceView.class.getDeclaredField("annotations");
        annotations.setAccessible(true);
        // Screens.find locates the map view in the window's view tree, and the key set of its
        // annotations map is returned.
        return ((Map<Integer, ?>) annotations.get(Screens.find(mActivity.getWindow().getDecorView(), SKMapSurfaceView.class))).keySet();
    }
}

/*
 * Drives the guide search screen under Robolectric. It builds the activity, waits until the served
 * list shows, then types queries into its SearchView and reads what the screen shows. Last, it
 * taps a result and checks the intent that the tap starts.
 */
package com.garsavex.activities.guide;

import android.content.Intent;
import android.support.v7.widget.SearchView;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.Screens;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.models.TransientGuide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The guide search screen (opened from a package's purchase screen) lists the guides the content
 * server serves and keeps those whose name or keywords match the typed query; a guide found there
 * opens its purchase screen.
 */
public class SearchGuidesTest extends AppTestCase {

    @Test
    public void findsAServedGuideByQueryAndOpensItsPurchaseScreen() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // loading has begun.
        ActivityController<SearchGuidesActivity> screen = Robolectric.buildActivity(SearchGuidesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchGuidesActivity.class)).setup();
        // The finally block tears the activity down even when an assertion fails.
        try {
            SearchGuidesActivity activity = screen.get();
            // Each poll passes time so that delayed work, such as the list loading, can run;
            // seeing "Vienna" marks the served list as shown.
            waitFor(() -> {
                Screens.passTime();
                return Screens.texts(activity).contains("Vienna");
            });
            SearchView query = activity.findViewById(R.id.search_view);

            // Passing false sets the text without submitting, so the list filters as the query
            // changes.
            query.setQuery("zanzibar", false);
            // The test waits for "No results" before it checks that Vienna is gone, so the check
            // runs after the filter has applied.
            waitFor(() -> Screens.texts(activity).contains("No results"));
            assertFalse(Screens.texts(activity).contains("Vienna"));

            // "france" is one of Paris' keywords
            query.setQuery("france", false);
            waitFor(() -> Screens.texts(activity).contains("Paris"));
            List<String> texts = Screens.texts(activity);
            assertTrue(texts.toString(), !texts.contains("Vienna") && !texts.contains("Rome") && !texts.contains("No results"));

            // Paris is looked for only inside the guide grid, not elsewhere on the screen.
            Screens.tap(Screens.findText(activity.findViewById(R.id.GuideGridFragment_RecyclerView), "Paris"));
            Intent opened = waitForStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), opened.getComponent().getClassName());
            // The purchase screen gets the tapped guide as a serialized TransientGuide under this
            // extra key.
            assertEquals("Paris", ((TransientGuide) opened.getSerializableExtra("KEY_PURCHASABLE_ITEM")).getName());
        } finally {
            screen.pause().stop().destroy();
        }
    }
}

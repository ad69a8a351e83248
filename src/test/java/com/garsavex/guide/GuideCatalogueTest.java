/*
 * Exercises the guide catalogue at two levels. Directly, it refreshes the server-listed guides
 * through GuideManager, then stops the server and refreshes again. Through the start screen, it
 * triggers the guides tab's pull-to-refresh by hand. PostedEvents captures the success, failure
 * and finished events, and LoggedAnalytics captures back-end calls. The names helper merges both
 * guide lists into one sorted set, so the checks do not depend on which list a guide is in.
 */
package com.garsavex.guide;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.account.PostedEvents;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.guide.AllGuidesGridFragment;
import com.garsavex.activities.guide.RefreshAndSyncAllGuidesFinishedEvent;
import com.garsavex.analytics.LoggedAnalytics;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.Language;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The guide catalogue refreshed from the content server; while the server can't be reached the
 * refresh fails and the guides listed before stay. Pulling the start screen's guides tab down
 * refreshes and syncs the guides, and is logged.
 */
public class GuideCatalogueTest extends AppTestCase {

    @Test
    public void refreshesTheServerListedGuidesAndKeepsThemWhenTheServerIsGone() {
        RuntimeEnvironment.getApplication();
        Language language = LanguageManager.getInstance().getAppLanguage();
        GuideManager guides = GuideManager.getInstance();
        // Registered before the refresh so its event is caught, and unregistered in finally so it
        // does not collect events in later tests.
        PostedEvents events = PostedEvents.register();
        try {
            GuideList refreshed = guides.refreshServerListedGuides(0L, language);
            assertNotNull(events.last(RefreshServerListedGuidesSuccessfulEvent.class));
            // Paris, Rome and Vienna are expected across both lists.
            assertEquals("[Paris, Rome, Vienna]", names(refreshed));

            // After this, refreshes cannot reach the content server.
            server.stop();
            // The failure still returns a list, and the guides from the earlier refresh are kept.
            GuideList kept = guides.refreshServerListedGuides(0L, language);
            assertNotNull(events.last(RefreshServerListedGuidesFailedEvent.class));
            assertEquals("[Paris, Rome, Vienna]", names(kept));
        } finally {
            events.unregister();
        }
    }

    @Test
    public void pullingTheGuidesTabDownRefreshesTheGuides() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        AllGuidesGridFragment guides = null;
        for (Fragment page : start.getSupportFragmentManager().getFragments()) {
            // Keeps the last AllGuidesGridFragment among the fragments; if there is none, guides
            // stays null and getView fails below.
            guides = page instanceof AllGuidesGridFragment ? (AllGuidesGridFragment) page : guides;
        }
        SwipeRefreshLayout pull = (SwipeRefreshLayout) guides.getView().findViewById(R.id.GuideGridFragment_SwipeRefreshLayout);
        // Recording begins just before the pull, so the check below looks only at calls made from
        // here on.
        List<String> logged = LoggedAnalytics.record();
        PostedEvents events = PostedEvents.register();
        try {
            // what the layout does when a pull is let go: it shows its spinner and tells the tab
            pull.setRefreshing(true);
            guides.onRefresh();
            // Both are awaited: the finished event alone could arrive before the tab has hidden
            // its spinner.
            waitFor(() -> events.last(RefreshAndSyncAllGuidesFinishedEvent.class) != null && !pull.isRefreshing());
            assertTrue(logged.contains("logGuidesPulledToRefresh"));
        } finally {
            events.unregister();
        }
    }

    private static String names(GuideList guideList) {
        // A TreeSet sorts the names and collapses a guide that appears in both lists into one
        // entry.
        Set<String> names = new TreeSet<>();
        for (GuideDataModel guide : guideList.getImmutableOtherGuidesList()) {
            names.add(guide.getName());
        }
        for (GuideDataModel guide : guideList.getImmutableMyGuidesList()) {
            names.add(guide.getName());
        }
        return names.toString();
    }
}

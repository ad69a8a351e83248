package com.garsavex.guide;

import com.garsavex.AppTestCase;
import com.garsavex.account.PostedEvents;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.Language;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The guide catalogue refreshed from the content server; while the server can't be reached the
 * refresh fails and the guides listed before stay.
 */
public class GuideCatalogueTest extends AppTestCase {

    @Test
    public void refreshesTheServerListedGuidesAndKeepsThemWhenTheServerIsGone() {
        RuntimeEnvironment.getApplication();
        Language language = LanguageManager.getInstance().getAppLanguage();
        GuideManager guides = GuideManager.getInstance();
        PostedEvents events = PostedEvents.register();
        try {
            GuideList refreshed = guides.refreshServerListedGuides(0L, language);
            assertNotNull(events.last(RefreshServerListedGuidesSuccessfulEvent.class));
            assertEquals("[Paris, Rome, Vienna]", names(refreshed));

            server.stop();
            GuideList kept = guides.refreshServerListedGuides(0L, language);
            assertNotNull(events.last(RefreshServerListedGuidesFailedEvent.class));
            assertEquals("[Paris, Rome, Vienna]", names(kept));
        } finally {
            events.unregister();
        }
    }

    private static String names(GuideList guideList) {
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

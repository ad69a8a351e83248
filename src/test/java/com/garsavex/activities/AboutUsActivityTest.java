/*
 * Builds the about screen, waits until its loading indicator is out of view, then reads the first
 * visible text of the content view.
 */
package com.garsavex.activities;

import com.garsavex.AppTestCase;
import com.garsavex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The about screen the navigation drawer opens shows the content server's about page without its head. */
public class AboutUsActivityTest extends AppTestCase {

    @Test
    public void showsTheServedAboutPage() throws Exception {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The page arrives asynchronously; the indicator leaving the view marks the content as in
        // place.
        waitFor(() -> !activity.findViewById(R.id.loading_indicator).isShown());
        String content = Screens.textsOf(activity.findViewById(R.id.content)).get(0);
        // The text is passed as the message so a failure shows what was rendered.
        assertTrue(content, content.startsWith("About Garsavex") && content.contains("offline maps"));
        assertFalse(content, content.contains("font-family") || content.contains("About us"));
    }
}

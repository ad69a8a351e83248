package com.garsavex.activities;

import com.garsavex.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The welcome page of the start screen shows the blog banner read from the server's RSS feed. */
public class WelcomeBlogBannerTest extends AppTestCase {

    @Test
    public void showsTheServedBlogArticles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Screens.textsOf(activity.getWindow().getDecorView()).contains("Ten coffee houses in Vienna"));
    }
}

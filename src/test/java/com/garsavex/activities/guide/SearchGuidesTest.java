package com.garsavex.activities.guide;

import android.content.Intent;

import com.garsavex.AppTestCase;
import com.garsavex.activities.Screens;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.models.TransientGuide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * The guide search screen (opened from a package's purchase screen) lists the guides the content
 * server serves; a guide found there by its name opens its purchase screen.
 */
public class SearchGuidesTest extends AppTestCase {

    @Test
    public void findsAServedGuideByNameAndOpensItsPurchaseScreen() throws Exception {
        ActivityController<SearchGuidesActivity> screen = Robolectric.buildActivity(SearchGuidesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchGuidesActivity.class)).setup();
        try {
            SearchGuidesActivity activity = screen.get();
            waitFor(() -> {
                Screens.passTime();
                return Screens.texts(activity).contains("Paris");
            });

            Screens.tap(Screens.findText(activity.getWindow().getDecorView(), "Paris"));
            Intent opened = waitForStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("Paris", ((TransientGuide) opened.getSerializableExtra("KEY_PURCHASABLE_ITEM")).getName());
        } finally {
            screen.pause().stop().destroy();
        }
    }
}

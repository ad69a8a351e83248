package com.garsavex.activities;

import android.content.Intent;

import com.garsavex.AppTestCase;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A downloaded guide opened as from the start screen's guide card: its start screen lists the
 * chapters, a chapter lists its places and a place opens its detail screen.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class GuideStartActivityTest extends AppTestCase {

    @Test
    public void showsTheChaptersAndTheirPlaces() throws Exception {
        Guide rome = DownloadedGuides.download(DownloadedGuides.ROME);
        GuideStartActivity activity = Robolectric.buildActivity(GuideStartActivity.class,
                GuideStartActivity.newIntent(rome, RuntimeEnvironment.getApplication())).setup().get();
        waitFor(() -> Screens.texts(activity).contains("Gastronomy"));
        List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("Introduction") && texts.contains("Attractions") && texts.contains("4 places"));

        Screens.tap(Screens.findText(activity.getWindow().getDecorView(), "Attractions"));
        Intent chapter = waitForStartedActivity();
        assertEquals(PoiGridActivity.class.getName(), chapter.getComponent().getClassName());
        ActivityController<PoiGridActivity> controller = Robolectric.buildActivity(PoiGridActivity.class, chapter).create();
        ArtReflection.openEventBusSubscribers();
        PoiGridActivity places = controller.start().resume().visible().get();
        waitFor(() -> {
            Screens.passTime();
            return Screens.texts(places).containsAll(java.util.Arrays.asList("Colosseum", "Pantheon", "Trevi Fountain", "Vatican Museums"));
        });

        Screens.tap(Screens.findText(places.getWindow().getDecorView(), "Pantheon"));
        assertEquals(PlaceDetailActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives the app's launch in Robolectric: builds Main, advances the main looper's clock past the
 * splash, taps the destination action, then builds each started activity from its recorded Intent,
 * because Robolectric records started activities without launching them. The first test polls the
 * start screen's visible texts until the guide names appear; the second repeats the launch with
 * little free storage. save renders a window's decor view into a bitmap and writes it as a PNG.
 */
package com.garsavex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as a user starts it: Main shows its introduction, runs the startup task against
 * the content server stand-in and hands on through DeeplinkHandlerActivity to MainActivity, which
 * lists the served guides. Each screen it passes is saved as a PNG under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestCase {

    @Test
    public void startsFromMainToTheServedGuideCatalogue() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        save(main, "1-splash");
        // idleFor advances the looper clock by five seconds, running tasks posted with delays such
        // as the splash timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        save(main, "2-introduction");
        main.findViewById(R.id.action_choose_a_destination).performClick();

        // Waits up to 30 seconds for the click to start the next activity.
        Intent handler = waitForStartedActivity();
        assertEquals(DeeplinkHandlerActivity.class.getName(), handler.getComponent().getClassName());
        // Built only so it can start the next activity; its controller is not kept.
        Robolectric.buildActivity(DeeplinkHandlerActivity.class, handler).setup();
        Intent start = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());

        MainActivity startScreen = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        List<String> texts = new ArrayList<>();
        // Polls for up to 10 seconds; the list is cleared each round so only the screen's current
        // texts count.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !texts.contains("Rome"); ) {
            idle();
            texts.clear();
            collectTexts(startScreen.getWindow().getDecorView(), texts);
        }
        save(startScreen, "3-start-screen");
        // The collected texts form the failure message, showing what the screen held instead.
        assertTrue(texts.toString(), texts.contains("Vienna") && texts.contains("Paris") && texts.contains("Rome"));
    }

    /** With 30 MB free the app warns of the low space and starts all the same. */
    @Test
    public void startsOnLowSpaceWithAWarning() throws Exception {
        // Replaces, for "/", the 500000 free blocks the base setup registered.
        ShadowStatFs.registerStats("/", 1000000, 7500, 7500);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.findViewById(R.id.action_choose_a_destination).performClick();

        // Passing needs only that the handler activity is started despite the warning.
        assertEquals(DeeplinkHandlerActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views and everything inside them are skipped, so only visible texts count.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, since Bitmap.createBitmap rejects a zero width or height, as before the
        // first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

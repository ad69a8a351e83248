/*
 * Opens the start screen and its drawer without animation, passes looper time, taps the settings
 * item found by its string resource and checks that the started intent names the settings screen.
 */
package com.garsavex.activities;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The start screen's navigation drawer opens the screen of the item the user taps. */
public class NavigationDrawerTest extends AppTestCase {

    @Test
    public void settingsItemOpensTheSettingsScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Half a second on the looper lets the opened drawer settle before its item is tapped.
        Screens.passTime();

        // The item is found by the app's string, so the test follows the resources rather than a
        // literal text.
        Screens.tap(Screens.findText(activity.findViewById(R.id.NavigationDrawer), activity.getString(R.string.nav_drawer_settings)));
        assertEquals(SettingsActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives the settings screen through Robolectric to check two rows end to end. row finds a
 * laid-out list row by any text it shows, and fails when none matches. The first test taps the
 * metric units row and checks what the default distance formatter prints. The second downloads a
 * guide, its map and its photos to the external place, picks the internal place in the storage
 * choice and waits until the files have moved.
 */
package com.garsavex.settings;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.activities.Screens;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen: tapping the metric units row switches the app's distances from miles to
 * kilometres; the storage location row moves the maps and photos to the place chosen.
 */
public class SettingsActivityTest extends AppTestCase {

    @Test
    public void metricUnitsRowSwitchesTheDistanceUnits() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // row looks only at rows already laid out as children of the RecyclerView, so the row has
        // to be on screen after setup.
        View metricUnits = row(list, activity.getString(R.string.settings_metric_units_title));
        assertTrue(metricUnits.findViewById(R.id.SettingListItem_Toggle).isShown());
        // a US device starts with miles
        assertEquals("1.0 mi", DecorationHelper.getDefaultDistanceFormatter().format(1609.344, DistanceUnit.METERS));

        metricUnits.performClick();
        // idle runs the work the click posted before the formatter is read again.
        idle();
        assertEquals("1.6 km", DecorationHelper.getDefaultDistanceFormatter().format(1609.344, DistanceUnit.METERS));
        // The row is looked up again, since the list may rebind its views after the change.
        assertTrue(((android.widget.CompoundButton) row(list, activity.getString(R.string.settings_metric_units_title)).findViewById(R.id.SettingListItem_Toggle)).isChecked());
    }

    /** Settings → storage location → the other place: the guide, its map and its photos move there. */
    @Test
    public void storageLocationMovesTheMapAndPhotosToTheOtherPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user chose the external place before downloading the guide, its map and photos
        File external = StorageManager.getInstance().getDefaultExternalFilesDir();
        File internal = StorageManager.getInstance().getInternalFilesDir();
        // The preferred path is set before downloading, so the guide, its map and its photos land
        // under the external directory.
        UserSharedPreferences.get().setUserPreferredStoragePath(external.getAbsolutePath());
        Guide vienna = DownloadedGuides.download(DownloadedGuides.VIENNA);
        // a map was shown before, which starts the map library
        MapProvider provider = MapProviderFactory.getMapProvider(app);
        provider.initialize(() -> { });
        waitFor(provider::isInitialized);
        vienna.setPendingMapEntry(DownloadedGuides.availableMap(vienna));
        assertTrue(DownloadedGuides.runTask(DownloadManagerService.prepareTaskStartIntent(app, vienna, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL)));
        assertTrue(DownloadedGuides.runTask(DownloadManagerService.prepareTaskStartIntent(app, vienna, IGuideTask.TaskType.IMAGES_DOWNLOAD)));
        // The map file's path includes a version string read from resources, so it follows the map
        // version the build declares.
        String map = "SKMaps/MapResources/Maps/v1/" + app.getString(R.string.skobbler_max_version) + "/package/1.skm";
        assertTrue(new File(external, map).exists() && new File(external, ".img").exists());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first tap opens the storage choice, and the second tap picks the row that shows the
        // internal directory's path.
        row((RecyclerView) activity.findViewById(R.id.recycler_view), activity.getString(R.string.settings_storage_location_title)).performClick();
        idle();
        row((RecyclerView) activity.findViewById(R.id.recycler_view), internal.getAbsolutePath()).performClick();
        // The move runs in the background, so the test polls until the external photo folder is
        // gone and the latest dialog is no longer showing.
        waitFor(() -> !new File(external, ".img").exists() && !ShadowDialog.getLatestDialog().isShowing());
        // The internal place must then hold the map, at least one photo and the guide database,
        // while the external map file must be gone.
        assertTrue(new File(internal, map).exists() && new File(internal, ".img").list().length > 0 && new File(internal, "guidedata_1.sqlite").exists());
        assertFalse(new File(external, map).exists());
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.textsOf(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test and names the title, instead of returning null.
        throw new AssertionError("no row " + title);
    }
}

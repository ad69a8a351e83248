package com.garsavex.map;

import android.app.Activity;
import android.app.Application;
import android.widget.CompoundButton;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.Screens;
import com.garsavex.analytics.LoggedAnalytics;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline map of a downloaded guide, fetched from the content server and installed by the
 * download service, updated by downloading it again, and removed by the service.
 */
public class OfflineMapTest extends AppTestCase {

    @Test
    public void downloadsUpdatesAndRemovesTheGuidesOfflineMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Guide vienna = DownloadedGuides.download(DownloadedGuides.VIENNA);
        LocationMapEntry entry = DownloadedGuides.availableMap(vienna);
        vienna.setPendingMapEntry(entry);

        assertTrue(run(vienna, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL));
        LocationMapEntry installed = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryForId(entry.getLocationId());
        // the guide's downloaded maps, as the map download screen and the guide deletion find them
        assertEquals(1, DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().getDownloaded(vienna.getGuideId()).size());
        assertEquals(app.getString(R.string.skobbler_max_version), installed.getVersion());
        assertTrue(installed.getLastUpdated() > 0);
        assertTrue(packageNames().toString(), packageNames().contains(String.valueOf(entry.getLocationId())));

        // an update downloads and installs the map again over the installed one
        assertTrue(run(vienna, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL));

        assertTrue(run(vienna, IGuideTask.TaskType.MAP_DELETE));
        assertNull(DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryForId(entry.getLocationId()));
        assertTrue(packageNames().toString(), !packageNames().contains(String.valueOf(entry.getLocationId())));
    }

    /**
     * The map download screen, as the download status card opens it for an owned guide, lists the
     * guide's map the server offers: a tap downloads it. Its photos switch downloads the photos and
     * removes them, which the status card's photos indicator reads; the download is logged.
     */
    @Test
    public void downloadScreenDownloadsTheMapAndThePhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Guide vienna = DownloadedGuides.download(DownloadedGuides.VIENNA);
        GuideDownloadActivity screen = Robolectric.buildActivity(GuideDownloadActivity.class,
                GuideDownloadActivity.newIntent(vienna, Robolectric.buildActivity(Activity.class).get())).setup().get();
        waitFor(() -> screen.findViewById(R.id.MultipleMapDownloadFragment_FullContainer) != null
                && screen.findViewById(R.id.MultipleMapDownloadFragment_FullContainer).isShown());
        assertTrue(Screens.texts(screen).toString(), Screens.texts(screen).contains("Vienna"));

        screen.findViewById(R.id.MultipleMapDownloadFragment_FullContainer).performClick();
        assertTrue(DownloadedGuides.runTask(shadowOf(app).getNextStartedService()));
        waitFor(() -> Screens.findText(screen.getWindow().getDecorView(), "Last updated") != null);
        assertTrue(packageNames().toString(), packageNames().contains("1"));

        CompoundButton photos = (CompoundButton) screen.findViewById(R.id.GuideDownloadFragment_PhotosSwitch);
        assertFalse(photos.isChecked());
        List<String> logged = LoggedAnalytics.record();
        photos.performClick();
        assertTrue(DownloadedGuides.runTask(shadowOf(app).getNextStartedService()));
        waitFor(photos::isChecked);
        assertNotNull(GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(vienna.getGuideId()).getLastDownloadedPhotos());

        photos.performClick();
        assertTrue(DownloadedGuides.runTask(shadowOf(app).getNextStartedService()));
        waitFor(() -> !photos.isChecked());
        assertNull(GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(vienna.getGuideId()).getLastDownloadedPhotos());
        // the download is logged, the removal not
        assertEquals(1, Collections.frequency(logged, "logDownloadPhotosClicked"));
    }

    /** Starts the task on the download service as the map download screen does; whether it succeeded. */
    private static boolean run(Guide guide, IGuideTask.TaskType type) throws Exception {
        return DownloadedGuides.runTask(DownloadManagerService.prepareTaskStartIntent(RuntimeEnvironment.getApplication(), guide, type));
    }

    private static List<String> packageNames() {
        List<String> names = new ArrayList<>();
        for (SKPackage installed : SKPackageManager.getInstance().getInstalledPackages()) {
            names.add(installed.getName());
        }
        return names;
    }
}

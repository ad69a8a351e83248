package com.garsavex.map;

import android.app.Application;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.account.PostedEvents;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.AvailableMapsRequest;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The offline map of a downloaded guide, fetched from the content server and installed by the
 * download service, updated by downloading it again, and removed by the service.
 */
public class OfflineMapTest extends AppTestCase {

    @Test
    public void downloadsUpdatesAndRemovesTheGuidesOfflineMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Guide vienna = DownloadedGuides.download(DownloadedGuides.VIENNA);
        // the guide's map as the server offers it, requested as the map screens request it
        AvailableMapsRequest request = new AvailableMapsRequest(app, LanguageManager.getInstance().getAppLanguage(), vienna.getLocationId());
        request.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.SKOBBLER.id);
        request.addQueryParams("map_version", app.getString(R.string.skobbler_max_version));
        LocationMapEntry entry = NetworkManager.getInstance().execute(request).getEntries().get(0);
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

    /** Starts the task on the download service as the map download screen does; whether it succeeded. */
    private static boolean run(Guide guide, IGuideTask.TaskType type) throws Exception {
        PostedEvents events = PostedEvents.register();
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class,
                DownloadManagerService.prepareTaskStartIntent(RuntimeEnvironment.getApplication(), guide, type));
        try {
            service.create().startCommand(0, 1);
            GuideTaskEvent.TaskFinishEvent[] finished = new GuideTaskEvent.TaskFinishEvent[1];
            waitFor(() -> (finished[0] = events.last(GuideTaskEvent.TaskFinishEvent.class)) != null
                    && finished[0].getTask().getTaskType() == type);
            return finished[0].getTask().isSuccess();
        } finally {
            events.unregister();
            service.destroy();
        }
    }

    private static List<String> packageNames() {
        List<String> names = new ArrayList<>();
        for (SKPackage installed : SKPackageManager.getInstance().getInstalledPackages()) {
            names.add(installed.getName());
        }
        return names;
    }
}

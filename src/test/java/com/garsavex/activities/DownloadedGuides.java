/*
 * Helpers for guide tests. download acquires a server-listed guide without payment and downloads
 * it on the calling thread, leaving the user's guide list updated; availableMap asks the server
 * for the map of the guide's location; runTask starts the download service with an intent a screen
 * built and blocks until the task of that intent's type finishes; openPlaces opens the place
 * detail screen for given location ids. Together they let a screen test begin from a guide that is
 * already on the device.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.account.PostedEvents;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.services.download.Mode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** A guide of the content server stand-in, acquired as a free preview and downloaded the way the app's download service does it. */
public final class DownloadedGuides {

    /**
     * Ids of the guides the server lists, passed to download; GuideStartActivityTest uses ROME.
     */
    public static final int VIENNA = 1;
    public static final int PARIS = 2;
    public static final int ROME = 3;

    private DownloadedGuides() {
    }

    public static Guide download(int guideId) {
        Context app = RuntimeEnvironment.getApplication();
        Language language = LanguageManager.getInstance().getAppLanguage();
        long userId = UserAccountManager.getInstance().getSignedInUserId();
        // The server list is refreshed first because the lookup below reads only the cached list
        // that this refresh fills.
        GuideManager.getInstance().refreshServerListedGuides(userId, language);
        TransientGuide guide = GuideManager.getInstance().getCachedServerListedGuide(guideId, language);
        // as the free preview of the purchase screen does: acquired without payment, then downloaded
        GuideManager.getInstance().acquireGuide(guide, UserAccountManager.getInstance().getSignedInUser(), false, null, null, 0, 0);
        // performTaskWork returns its result directly, so the guide is downloaded when this line
        // ends; a failed download fails the calling test here.
        assertTrue(new DownloadGuideTask(guide, app, Mode.download).performTaskWork().isSuccess());
        // Updating the guide list afterwards lets later reads of the user's guides include the
        // downloaded one.
        GuideManager.getInstance().updateGuideList(userId, language);
        return guide;
    }

    /** The guide's map as the server offers it, requested as the map screens request it. */
    public static LocationMapEntry availableMap(Guide guide) {
        Context app = RuntimeEnvironment.getApplication();
        AvailableMapsRequest request = new AvailableMapsRequest(app, LanguageManager.getInstance().getAppLanguage(), guide.getLocationId());
        // Provider and highest supported map version are sent as the map screens send them; only
        // the first entry of the answer is returned, so an empty answer throws.
        request.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.SKOBBLER.id);
        request.addQueryParams("map_version", app.getString(R.string.skobbler_max_version));
        return NetworkManager.getInstance().execute(request).getEntries().get(0);
    }

    /** Runs the task a screen started on the download service, as the service runs it; whether it succeeded. */
    public static boolean runTask(Intent start) throws Exception {
        // The task type is read first so the wait below ignores finish events of other task types.
        IGuideTask.TaskType type = (IGuideTask.TaskType) start.getSerializableExtra(DownloadManagerService.EXTRA_TASK_TYPE);
        // Registered before the service starts, so a finish event posted while it runs is not
        // missed.
        PostedEvents events = PostedEvents.register();
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class, start);
        try {
            // Start id 1 with no flags delivers the intent as the service's first start.
            service.create().startCommand(0, 1);
            // A one-element array lets the lambda keep the event it matched, as a lambda cannot
            // assign a local variable.
            GuideTaskEvent.TaskFinishEvent[] finished = new GuideTaskEvent.TaskFinishEvent[1];
            AppTestCase.waitFor(() -> (finished[0] = events.last(GuideTaskEvent.TaskFinishEvent.class)) != null
                    && finished[0].getTask().getTaskType() == type);
            return finished[0].getTask().isSuccess();
        } finally {
            // Both run even when the wait fails, so neither the collector nor the service is left
            // in place after the call.
            events.unregister();
            service.destroy();
        }
    }

    /** Opens the places of the guide's attractions chapter on the place detail screen, as the chapter's list does. */
    public static PlaceDetailActivity openPlaces(Guide guide, int... locationIds) throws Exception {
        // The loop has no break, so the last chapter titled Attractions wins; with none, null is
        // passed on to the screen.
        ServerSideChapter attractions = null;
        for (ServerSideChapter chapter : guide.getServerSideChapters()) {
            if ("Attractions".equals(chapter.getTitle())) {
                attractions = chapter;
            }
        }
        List<PlaceDetailItem> items = new ArrayList<>();
        // One item per id, in the given order.
        for (int locationId : locationIds) {
            items.add(PlaceDetailItem.newItem(locationId));
        }
        return Robolectric.buildActivity(PlaceDetailActivity.class, PlaceDetailActivity.newPlaceDetailIntent(
                RuntimeEnvironment.getApplication(), guide, attractions, null, items, 0, false)).setup().get();
    }
}

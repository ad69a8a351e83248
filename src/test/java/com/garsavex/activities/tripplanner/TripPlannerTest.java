package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.Screens;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.services.download.Mode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trips (place lists) in the core database, synced with the content server through the app's sync. */
public class TripPlannerTest extends AppTestCase {
    private static final Date START = new Date(1767225600000L); // 2026-01-01 00:00 UTC

    private Context context;
    private TransientGuide guide;

    @Before
    public void downloadGuide() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the server stand-in restarts for every test (a device's server does not): no pooled connection of an earlier test
        NetworkManager.getInstance().resetRequestHandler();
        signOut();
        DBHelperFactory.removeHelpers();
        GuideManager.getInstance().refreshServerListedGuides(0, Language.en);
        guide = GuideManager.getInstance().getCachedServerListedGuide(1, Language.en);
        GuideManager.getInstance().acquireGuide(guide, null, false, null, null, 0, 0);
        assertTrue(new DownloadGuideTask(guide, context, Mode.download).performTaskWork().isSuccess());
    }

    /**
     * The app's managers outlive a test in the shared Robolectric sandbox: each test begins and ends
     * signed out (locally, as when a session ends), with the task that follows a user change done.
     */
    @After
    public void signOut() throws Exception {
        UserAccountManager.getInstance().invalidateSession();
        waitFor(AppTestCase::asyncTasksDone);
    }

    @Test
    public void tripCreatedOfflineSurvivesASyncRoundTrip() throws Exception {
        PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Weekend", 0xff3f51b5, 1, 0L, Language.en, START, false);
        addPlaces(trip, 1001);

        final long userId = signUp("anna@example.com");
        // signing in links the device's trips to the user and syncs them
        waitFor(() -> TripPlannerDataHelper.getTripsLastSyncedSeconds(userId) > 0);
        assertTrue(TripPlannerDataHelper.getUnsyncedPlaceListIds(1, userId).isEmpty());

        // a fresh device of the same user gets the trips from the server
        assertTrue(TripPlannerDataHelper.clearAllTripPlannerData());
        TripPlannerDataHelper.resetAllTripsLastSyncedSeconds();
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));

        assertEquals("[My trip to Vienna, Weekend]", names(TripPlannerDataHelper.getAllPlaceLists(1, userId)));
        PlaceList synced = TripPlannerDataHelper.getAllPlaceLists(1, userId).get(1);
        assertEquals(1, TripPlannerDataHelper.getPlaceListDayCount(synced));
        assertEquals(Integer.valueOf(1001), TripPlannerDataHelper.getFirstNonSeparatorChild(synced).getIntData(PlaceListItemDataType.LOCATION_ID));
        assertEquals(START, DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDataDao().getDateData(synced, PlaceListDataType.TRIP_START_DATE));
    }

    /** A place removed from a day and a trip deleted offline are deletions on the other device too. */
    @Test
    public void deletionsMadeOfflineReachAFreshDevice() throws Exception {
        final long userId = signUp("anna@example.com");
        waitFor(() -> TripPlannerDataHelper.getTripsLastSyncedSeconds(userId) > 0);
        PlaceList keep = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Keep", 0xff3f51b5, 1, userId, Language.en, null, false);
        addPlaces(keep, 1001, 1002);
        PlaceList drop = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Drop", 0xff3f51b5, 1, userId, Language.en, null, false);
        addPlaces(drop, 1003);
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));

        List<PlaceListToPlaceListItem> mappings = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao().getPlaceListItemMappingsOrdered(keep);
        assertTrue(TripPlannerDataHelper.removeMappingFromDay(mappings.get(1), mappings.get(0)));
        assertTrue(TripPlannerDataHelper.setDeleted(drop));
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));

        assertTrue(TripPlannerDataHelper.clearAllTripPlannerData());
        TripPlannerDataHelper.resetAllTripsLastSyncedSeconds();
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));
        List<PlaceList> lists = TripPlannerDataHelper.getAllPlaceLists(1, userId);
        assertEquals("[My trip to Vienna, Keep]", names(lists));
        assertEquals("[1002]", order(lists.get(1)));
    }

    /** A sync the server refuses for want of a session signs the user out and keeps the changes for later. */
    @Test
    public void syncWithoutSessionSignsOutAndKeepsChangesUnsynced() throws Exception {
        final long userId = signUp("anna@example.com");
        waitFor(() -> TripPlannerDataHelper.getTripsLastSyncedSeconds(userId) > 0);
        TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Later", 0xff3f51b5, 1, userId, Language.en, null, false);
        NetworkManager.getInstance().clearSession();

        SyncFailure failure = new SyncFailure();
        EventBus.getDefault().register(failure);
        try {
            assertFalse(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));
        } finally {
            EventBus.getDefault().unregister(failure);
        }
        assertEquals(1001, failure.code);
        assertEquals(0, UserAccountManager.getInstance().getSignedInUserId());
        assertEquals(1, TripPlannerDataHelper.getUnsyncedPlaceListIds(1, userId).size());
    }

    public static class SyncFailure {
        int code;

        public void onEvent(TripSyncFailedEvent event) {
            code = event.getErrorCode();
        }
    }

    /** The day screen's optimize action reorders the day nearest-first on the server; the snack bar's undo restores it. */
    @Test
    public void optimizeDayAndUndo() throws Exception {
        final long userId = signUp("anna@example.com");
        waitFor(() -> TripPlannerDataHelper.getTripsLastSyncedSeconds(userId) > 0);
        final PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Museums", 0xff3f51b5, 1, userId, Language.en, START, false);
        addPlaces(trip, 1002, 1001, 1004, 1003);
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));

        List<PlaceListToPlaceListItem> mappings = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao().getPlaceListItemMappingsOrdered(trip);
        TripDay day = new TripDay(1, START, mappings.get(0), null, mappings.subList(1, mappings.size()), false);
        DayOverviewActivity activity = Robolectric.buildActivity(DayOverviewActivity.class,
                DayOverviewActivity.newIntent(day, trip, "Trip", guide, context)).setup().get();
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_optimize));
        // from Schönbrunn always on to the nearest place
        waitFor(() -> "[1002, 1003, 1001, 1004]".equals(order(trip)));

        waitFor(() -> activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action) != null);
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> "[1002, 1001, 1004, 1003]".equals(order(trip)));
    }

    /** From the trip screen, a tap on a day card's name opens the day; a place dragged to the top of it there is stored, and the next trip screen opens. */
    @Test
    public void dragPlaceToTopOfDay() throws Exception {
        final PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Museums", 0xff3f51b5, 1, 0L, Language.en, null, false);
        addPlaces(trip, 1001, 1002);
        Activity overview = Robolectric.buildActivity(TripOverviewActivity.class, TripOverviewActivity.newIntent(trip, "Trip", guide, context)).setup().get();
        waitFor(() -> Screens.findText(overview.getWindow().getDecorView(), "Day 1") != null);
        Screens.tap(Screens.findText(overview.getWindow().getDecorView(), "Day 1"));
        Activity day = Robolectric.buildActivity(DayOverviewActivity.class, waitForStartedActivity()).setup().get();
        waitFor(() -> Screens.find(day.getWindow().getDecorView(), RecyclerView.class).getChildCount() == 3);

        RecyclerView places = Screens.find(day.getWindow().getDecorView(), RecyclerView.class);
        drag(places.getChildAt(2), places.getChildAt(1));
        // read on a thread of its own: a trips database left in a transaction makes every other thread wait for good
        waitFor(() -> {
            FutureTask<String> stored = new FutureTask<>(() -> order(trip));
            new Thread(stored).start();
            return "[1002, 1001]".equals(stored.get(30, TimeUnit.SECONDS));
        });

        Activity next = Robolectric.buildActivity(TripOverviewActivity.class, TripOverviewActivity.newIntent(trip, "Trip", guide, context)).setup().get();
        waitFor(() -> Screens.findText(next.getWindow().getDecorView(), "Day 1") != null);
    }

    /** The day screen's home base saved (Hotel Sacher) while its list refreshes: the read and the save both end, not one waiting for the other. */
    @Test
    public void homeBaseSavedWhileTheDayListRefreshes() throws Exception {
        final PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Museums", 0xff3f51b5, 1, 0L, Language.en, null, false);
        addPlaces(trip, 1001);
        final PlaceListToPlaceListItem day = TripPlannerDataHelper.getPlaceListDays(trip).get(0);
        final Object mappingDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao();
        final FutureTask<Boolean> save = new FutureTask<>(() -> TripPlannerDataHelper.updateHomeBase(trip, day, null, new PlaceId(PlaceListItemType.GARSAVEX_LOCATION, 1006), guide));
        final Thread saving = new Thread(save);
        // the refresh holds the mapping DAO's lock for its read; the save begins meanwhile and comes to wait for that lock
        FutureTask<String> refresh = new FutureTask<>(() -> {
            synchronized (mappingDao) {
                saving.start();
                while (ManagementFactory.getThreadMXBean().getThreadInfo(saving.getId()).getLockOwnerId() != Thread.currentThread().getId()) {
                    Thread.sleep(10);
                }
                return order(trip);
            }
        });
        new Thread(refresh).start();
        assertEquals("[1001]", refresh.get(30, TimeUnit.SECONDS));
        assertTrue(save.get(30, TimeUnit.SECONDS));
        assertEquals("[1006, 1001]", order(trip));
    }

    /** A hotel picked as a day's home base after the trip screen was recreated behind the picker is stored. */
    @Test
    public void homeBasePickedAfterTheTripScreenWasRecreated() throws Exception {
        final PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Museums", 0xff3f51b5, 1, 0L, Language.en, null, false);
        addPlaces(trip, 1001);
        ActivityController<TripOverviewActivity> overview = Robolectric.buildActivity(TripOverviewActivity.class, TripOverviewActivity.newIntent(trip, "Trip", guide, context)).setup();
        waitFor(() -> overview.get().findViewById(R.id.home_base_image_overlay) != null);
        overview.get().findViewById(R.id.home_base_image_overlay).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        SelectionHelper<Integer> hotel = SelectionHelper.fromResult(waitForStartedActivity());
        overview.recreate();

        hotel.toggleSelection(1006);
        Intent result = new Intent();
        hotel.addToIntent(result);
        overview.get().getSupportFragmentManager().findFragmentByTag(TripOverviewFragment.class.getSimpleName()).onActivityResult(1, Activity.RESULT_OK, result);
        waitFor(() -> "[1006, 1001]".equals(order(trip)));
    }

    /** Drags the view onto the other as a finger does: a long press, a move in steps, the release. */
    private static void drag(View view, View onto) {
        int[] from = new int[2];
        int[] to = new int[2];
        view.getLocationInWindow(from);
        onto.getLocationInWindow(to);
        View root = view.getRootView();
        // the middle of the card's part on the screen, and a little past the other's edge, where the card counts as moved over it
        float x = from[0] + view.getWidth() / 2f;
        float y = (from[1] + Math.min(from[1] + view.getHeight(), root.getHeight())) / 2f;
        float dy = to[1] - from[1] + Math.signum(to[1] - from[1]) * 10;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Screens.passTime(); // the long press that picks the card up
        Screens.passTime();
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
            Screens.passTime();
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        Screens.passTime();
    }

    private static String names(List<PlaceList> lists) {
        List<String> names = new ArrayList<>();
        for (PlaceList list : lists) {
            names.add(list.getName());
        }
        return names.toString();
    }

    private static String order(PlaceList trip) throws Exception {
        List<Integer> order = new ArrayList<>();
        for (PlaceListToPlaceListItem mapping : DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao().getPlaceListItemMappingsOrdered(trip)) {
            if (!mapping.getPlaceListItem().isSeparator()) {
                order.add(mapping.getPlaceListItem().getIntData(PlaceListItemDataType.LOCATION_ID));
            }
        }
        return order.toString();
    }

    private long signUp(String email) {
        UserAccountManager accounts = UserAccountManager.getInstance();
        assertTrue(accounts.sendSignupEmail(email, null, null, Language.en).isApiStatusOK());
        String code = server.getLastMailedCode(email);
        long userId = accounts.verifyCode(code, null, Language.en).getUserId();
        assertTrue(accounts.signUp(userId, code, new GarsavexIdentityProvider("secret-password"), "Anna", null, null, false, Language.en) != null);
        return userId;
    }

    /** Appends places to the trip's first day, as the day screen adds the places picked in the search. */
    private static void addPlaces(PlaceList trip, int... locationIds) throws Exception {
        PlaceListToPlaceListItem day = TripPlannerDataHelper.getPlaceListDays(trip).get(0);
        List<PlaceId> places = new ArrayList<>();
        for (int locationId : locationIds) {
            places.add(new PlaceId(PlaceListItemType.GARSAVEX_LOCATION, locationId));
        }
        assertTrue(TripPlannerDataHelper.addPlacesToToDay(trip, day, day.getSequence(), Language.en, places));
    }
}

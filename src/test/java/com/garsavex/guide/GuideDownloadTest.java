/*
 * Walks a guide's free preview from the purchase screen to what follows, under Robolectric.
 * takePreview binds the download service, opens the purchase screen, taps the preview button and
 * confirms the dialog that appears. The first test waits for the guide screen and its introduction
 * text. It then checks the download, purchase and restriction state, and fires the earliest
 * purchase-reminder alarm to read the notification it posts. The second test stops the content
 * server from an EventBus subscriber once acquisition succeeds, and expects the failure dialog, no
 * download and no started screen.
 */
package com.garsavex.guide;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.account.PostedEvents;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.CrmNotificationType;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.services.download.DownloadService;

import org.junit.Test;

import contentserver.ContentServer;
import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The free preview of a guide taken on its purchase screen: acquired, downloaded from the content
 * server by the download service into the guide's database, and opened on the guide screen with
 * the chapters of that database. Unpaid, it is restricted, and the server's purchase reminders
 * are scheduled; the first one going off is shown.
 */
public class GuideDownloadTest extends AppTestCase {

    /** Takes the free preview of the guide on its purchase screen. */
    private ActivityController<PurchaseActivity> takePreview(Application app, TransientGuide guide) throws Exception {
        // the download service the purchase screen binds to, as a device hands it over
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        // setup() drives the purchase screen through its lifecycle to visible, so the preview
        // button exists when it is looked up below.
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class,
                PurchaseActivity.newPurchaseIntent(guide, PurchaseSource.UPSELL_INTENT, app)).setup();
        // Each idle() sits between a step and the next lookup, so work the step posted can settle
        // before views or dialogs are inspected.
        idle();
        purchase.get().findViewById(R.id.free_preview).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The controller is handed back so the caller can destroy the purchase screen once it has
        // seen what the screen started.
        return purchase;
    }

    @Test
    public void previewDownloadsOpensRestrictedAndRemindsOfThePurchase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Language language = LanguageManager.getInstance().getAppLanguage();
        GuideManager guides = GuideManager.getInstance();
        // Guide id 1, looked up in the app language, is the guide whose purchase screen is opened
        // and whose database is checked below.
        TransientGuide vienna = guides.getCachedServerListedGuide(1, language);
        // the server settings the app fetches at start
        PostedEvents events = PostedEvents.register();
        ServerConfig.refresh();
        waitFor(() -> events.last(ServerConfig.ServerConfigRefreshedEvent.class) != null);
        events.unregister();

        ActivityController<PurchaseActivity> purchase = takePreview(app, vienna);
        Intent opened = waitForStartedActivity();
        // The purchase screen is torn down before the guide screen is built from the intent it
        // started.
        purchase.pause().stop().destroy();
        assertEquals(GuideStartActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<GuideStartActivity> guide = Robolectric.buildActivity(GuideStartActivity.class, opened).setup();
        // the introduction the guide's database holds
        waitFor(() -> texts(guide.get().getWindow().getDecorView(), new ArrayList<>()).toString().contains("Welcome to Vienna"));
        guide.pause().stop().destroy();

        assertTrue(guides.getCurrentGuideList().isDownloaded(1, language));
        // The guide is downloaded yet not purchased, the state in which the restriction check
        // below applies.
        assertFalse(guides.getCurrentGuideList().isPurchased(1, 0L));
        PreviewRestrictionManager restriction = PreviewRestrictionManager.getInstance();
        // Restrictions are loaded for this guide before asking whether it is restricted.
        restriction.loadGuideRestrictions(vienna);
        assertTrue(restriction.isGuideRestricted());

        List<ScheduledAlarm> reminders = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are told apart by their PendingIntent's action, the reminder type's enum
            // name, so any other alarm the app schedules is ignored.
            if (CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name().equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                reminders.add(alarm);
            }
        }
        assertEquals(3, reminders.size());
        ScheduledAlarm first = reminders.get(0);
        // Keeps the earliest trigger time. For triggers 100, 50 and 200 the result is 50; on a tie
        // the alarm seen first stays.
        for (ScheduledAlarm alarm : reminders) {
            first = alarm.getTriggerAtMs() < first.getTriggerAtMs() ? alarm : first;
        }
        // Sending the operation delivers its intent as the alarm would; idle() then lets the
        // posted notification appear.
        first.operation.send();
        idle();
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null" instead of failing, so
            // every notification can be listed.
            shown.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        // The list of shown texts is the failure message, so a wrong notification shows what
        // appeared instead.
        assertTrue(shown.toString(), shown.contains("Your preview of Vienna is waiting for you."));
    }

    /** Stops the content server once the preview is acquired, before its download starts. */
    public static final class ServerGoneAfterAcquisition {
        private final ContentServer mServer;

        ServerGoneAfterAcquisition(ContentServer server) {
            mServer = server;
        }

        /**
         * greenrobot EventBus calls this method by its name onEvent for each posted acquisition
         * success. Stopping the server here leaves the acquisition done but the download without a
         * server.
         */
        public void onEvent(AcquireGuideSuccessfulEvent event) {
            mServer.stop();
        }
    }

    @Test
    public void failedDownloadIsReportedAndTheGuideIsNotOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Language language = LanguageManager.getInstance().getAppLanguage();
        TransientGuide paris = GuideManager.getInstance().getCachedServerListedGuide(2, language);
        // server is the content server inherited from AppTestCase.
        ServerGoneAfterAcquisition serverGone = new ServerGoneAfterAcquisition(server);
        // Registered before the preview is taken so the acquisition event reaches it.
        EventBus.getDefault().register(serverGone);
        try {
            ActivityController<PurchaseActivity> purchase = takePreview(app, paris);
            String failed = app.getString(R.string.service_download_guide_failed);
            // The wait ends only when the latest dialog is a showing MaterialDialog whose content
            // reads the download-failed string.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                    && failed.equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText())));
            purchase.pause().stop().destroy();
        } finally {
            // Unregistered in finally so a failing wait does not leave the subscriber on the
            // shared default bus.
            EventBus.getDefault().unregister(serverGone);
        }
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isDownloaded(2, language));
        // No screen was started, so the guide was never opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Depth-first walk that fills and returns the given list. A view that is not VISIBLE is
     * skipped with its whole subtree, and buttons count as TextViews, so their labels are
     * collected too.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}

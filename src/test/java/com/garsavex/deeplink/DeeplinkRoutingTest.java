package com.garsavex.deeplink;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.AppTestCase;
import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.notification.gcm.GcmBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link reaching DeeplinkHandlerActivity: the main screen starts, then the screen the link's path
 * names. A push notification tapped in the tray: the main screen looks up its details on the server
 * and opens the screen they name.
 */
public class DeeplinkRoutingTest extends AppTestCase {

    /** Starts the handler for the link as Main hands it on; returns the routed screen's intent. */
    private Intent follow(String path) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + path));
        ActivityController<DeeplinkHandlerActivity> handler = Robolectric.buildActivity(DeeplinkHandlerActivity.class,
                DeeplinkHandlerActivity.newIntent(link, RuntimeEnvironment.getApplication())).setup();
        // the main screen and the routed one, in whichever order they are handed out
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && started.add(next) && started.size() == 2;
        });
        int main = MainActivity.class.getName().equals(started.get(0).getComponent().getClassName()) ? 0 : 1;
        assertEquals(MainActivity.class.getName(), started.get(main).getComponent().getClassName());
        handler.pause().stop().destroy();
        return started.get(1 - main);
    }

    /** Shows the push the server stand-in serves under the id, taps it; returns the screen it opens. */
    private Intent openPush(int id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new GcmBroadcastReceiver().onReceive(app, new Intent().putExtra("pn_id", String.valueOf(id)).putExtra("message", "News"));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Main hands the tapped notification's intent on as it hands on links
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(DeeplinkHandlerActivity.class, DeeplinkHandlerActivity.newIntent(tapped, app)).setup();
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        return waitForStartedActivity();
    }

    /** A start that carries no link: each deep-link service is asked in turn, and the handling ends with nothing to route. */
    @Test
    public void startWithoutALinkEndsWithNothingToRoute() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<Intent> processed = new ArrayList<>();
        DeeplinkManager.get().handleDeeplink(new Intent(Intent.ACTION_MAIN), activity, processed::add);
        waitFor(() -> !processed.isEmpty());
        assertNull(processed.get(0));
    }

    @Test
    public void eachServedPushOpensItsScreen() throws Exception {
        assertEquals(WebViewActivity.class.getName(), openPush(1).getComponent().getClassName());
        Intent deal = openPush(2);
        assertEquals(PurchaseActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("com.garsavex.package.unlimited", ((PurchasableItem) deal.getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM)).getInAppProductId());
        Intent guide = openPush(3);
        assertEquals(PurchaseActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("com.garsavex.guide.vienna", ((PurchasableItem) guide.getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM)).getInAppProductId());
    }

    @Test
    public void openGuideLinkOpensThePurchaseScreenOfTheGuide() throws Exception {
        Intent routed = follow("/open_guide/?location_id=3");
        assertEquals(PurchaseActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("com.garsavex.guide.rome", ((PurchasableItem) routed.getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM)).getInAppProductId());
    }

    @Test
    public void specialOfferLinkOpensTheGiftPackageScreen() throws Exception {
        Intent routed = follow("/special_offers/com.garsavex.package.gift_unlimited/");
        assertEquals(GiftUnlimitedPackageActivity.class.getName(), routed.getComponent().getClassName());
    }
}

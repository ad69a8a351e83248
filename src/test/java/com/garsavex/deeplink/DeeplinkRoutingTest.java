package com.garsavex.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.garsavex.AppTestCase;
import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.billing.PurchasableItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link reaching DeeplinkHandlerActivity: the main screen starts, then the screen the link's path
 * names.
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

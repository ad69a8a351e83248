/*
 * Runs purchases against the billing setup of the test environment, through the real screens.
 * openPurchaseScreen first registers the DownloadService binder so the purchase screen can bind.
 * It then builds the screen for a cached server-listed guide, as an up-sell would. The tests wait
 * until store prices are shown, start a purchase, and wait for the cancelled dialog.
 * waitForCancelledDialog matches that dialog's text against the localized resource string. The
 * gift test reaches its screen through the main screen's tabs, and the currency test changes the
 * preferred currency in developer options and reopens the main screen.
 */
package com.garsavex.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppTestCase;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.Screens;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.TransientGuide;
import com.garsavex.services.download.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying a guide on the purchase screen, or the gift package on its screen, with the store
 * stand-in, where nothing can be paid: the store's prices are shown, the purchase ends cancelled and
 * the guide stays unpaid.
 */
public class PurchaseScreenBillingTest extends AppTestCase {

    @Test
    public void purchaseEndsCancelledAndTheGuideStaysUnpaid() throws Exception {
        ActivityController<PurchaseActivity> screen = openPurchaseScreen(1);
        try {
            // All four prices must be visible before clicking; otherwise the click could happen
            // before the store products have loaded.
            waitFor(() -> Screens.texts(screen.get()).containsAll(Arrays.asList("€4.99 total", "€9.99 total", "€3.33 / guide", "€19.99 total")));
            // The single-guide card starts the purchase of guide 1 alone.
            screen.get().findViewById(R.id.single_guide_card).performClick();
            waitForCancelledDialog();

            // After the cancellation, guide 1 must still be unpaid with a zero timestamp.
            assertFalse(GuideManager.getInstance().getCurrentGuideList().isPurchased(1, 0L));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void giftPackageFromTheSpecialOffersEndsCancelled() throws Exception {
        // setup() drives the activity through create, start and resume so that its fragments and
        // tabs exist.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Screens.texts(start).contains("Unlimited as a gift"));
        // The tab is found by its label inside the tab strip, so a change to the label breaks this
        // lookup.
        Screens.tap(Screens.findText(start.findViewById(R.id.garsavex_TabStrip), "Special offers"));
        ViewPager pages = start.findViewById(R.id.MainActivity_Pager);
        // Time is advanced frame by frame until the pager settles; for example, page 1 of a pager
        // 1080 px wide is settled at scrollX 1080.
        waitFor(() -> {
            // the frames of the page sliding in
            Screens.passTime();
            pages.computeScroll();
            return pages.getScrollX() == pages.getCurrentItem() * pages.getWidth();
        });
        View offers = start.findViewById(R.id.PackageGridFragment_RecyclerView);
        // Tapped only after the page has settled, so the tap lands on the visible offers grid.
        Screens.tap(Screens.findText(offers, "Unlimited as a gift"));

        // Robolectric records the started intent but does not launch it; the next lines build the
        // activity from it.
        Intent opened = waitForStartedActivity();
        assertEquals(GiftUnlimitedPackageActivity.class.getName(), opened.getComponent().getClassName());
        GiftUnlimitedPackageActivity gift = Robolectric.buildActivity(GiftUnlimitedPackageActivity.class, opened).setup().get();
        List<String> texts = Screens.texts(gift);
        // The collected texts are the failure message, which shows what the screen displayed
        // instead.
        assertTrue(texts.toString(), texts.contains("Unlimited as a gift") && texts.contains("Free updates"));
        // Waits for the store price, because the gift screen loads it after setup.
        waitFor(() -> Screens.texts(gift).contains("€19.99"));
        Screens.tap(gift.findViewById(R.id.action));
        waitForCancelledDialog();
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void preferredCurrencyFromTheDeveloperOptionsIsTheStoreCurrencyAndChangesTheOfferPrices() throws Exception {
        // This first main screen only serves to confirm that prices load in euros before the
        // currency is changed.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Screens.texts(start).contains("€9.99"));
        // Developer options are enabled before that screen is built.
        DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(true);
        DeveloperOptionsActivity options = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
        ListView list = options.findViewById(R.id.DeveloperOptionsFragment_ListView);
        int option = 0;
        // Options are matched by their adapter item's string, so the search depends on the
        // option's exact label.
        while (!String.valueOf(list.getAdapter().getItem(option)).equals("Preferred currency")) {
            option++;
        }
        // No row view is passed; the click is handled by position.
        list.performItemClick(null, option, 0);
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText currency = (EditText) dialog.findViewById(R.id.Dialog_EditText);
        // The dialog opens prefilled with the current store currency.
        assertEquals("EUR", currency.getText().toString());
        // Entered in lowercase; the pound prices expected below show the code is accepted that
        // way.
        currency.setText("gbp");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // A fresh main screen loads the offers again, now priced in pounds.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Screens.texts(next).containsAll(Arrays.asList("£9.99", "£19.99")));
    }

    /** The purchase screen of a served guide, as an up-sell opens it. */
    static ActivityController<PurchaseActivity> openPurchaseScreen(int guideId) {
        Application app = RuntimeEnvironment.getApplication();
        // the download service the screen binds to, as a device hands it over
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        // Assumes the guide is already in the server-listed cache.
        TransientGuide guide = GuideManager.getInstance().getCachedServerListedGuide(guideId, LanguageManager.getInstance().getAppLanguage());
        return Robolectric.buildActivity(PurchaseActivity.class,
                PurchaseActivity.newPurchaseIntent(guide, PurchaseSource.UPSELL_INTENT, app)).setup();
    }

    private static void waitForCancelledDialog() throws Exception {
        // Read from resources so the match follows the app's language.
        String cancelled = RuntimeEnvironment.getApplication().getString(R.string.billing_cancelled);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && cancelled.equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText())));
    }
}

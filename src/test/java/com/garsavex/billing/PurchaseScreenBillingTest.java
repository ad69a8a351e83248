package com.garsavex.billing;

import android.app.Application;
import android.content.ComponentName;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppTestCase;
import com.garsavex.R;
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying a guide on the purchase screen with the store stand-in, where nothing can be paid: the
 * purchase ends cancelled and the guide stays unpaid.
 */
public class PurchaseScreenBillingTest extends AppTestCase {

    @Test
    public void purchaseEndsCancelledAndTheGuideStaysUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the download service the screen binds to, as a device hands it over
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        TransientGuide vienna = GuideManager.getInstance().getCachedServerListedGuide(1, LanguageManager.getInstance().getAppLanguage());
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class,
                PurchaseActivity.newPurchaseIntent(vienna, PurchaseSource.UPSELL_INTENT, app)).setup();
        try {
            idle();
            screen.get().findViewById(R.id.single_guide_card).performClick();
            String cancelled = app.getString(R.string.billing_cancelled);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                    && cancelled.equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText())));

            assertFalse(GuideManager.getInstance().getCurrentGuideList().isPurchased(1, 0L));
        } finally {
            screen.pause().stop().destroy();
        }
    }
}

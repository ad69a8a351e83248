/*
 * Enters coupon codes through the purchase screen's prompt dialog and checks what each code leads
 * to. The purchase screen is opened by the helper in PurchaseScreenBillingTest. For the free
 * coupon, the analyzer list is swapped by reflection for a proxy that records logCouponRedeem
 * arguments. The test then waits for the offer dialog, confirms it, and waits for both the
 * download and the reported redemption. Both tests destroy the activity in finally, so a failed
 * wait does not leave it running.
 */
package com.garsavex.billing;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.Screens;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.Analyzer;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.Language;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Coupon codes entered on the purchase screen: one that makes the guide free (the guide is acquired as a
 * paid guide and downloaded, and the coupon is redeemed), and one that offers the store's discount product.
 */
public class CouponRedeemTest extends AppTestCase {

    @Test
    public void freeCouponAcquiresTheGuideAsPaidAndIsRedeemed() throws Exception {
        ActivityController<PurchaseActivity> screen = PurchaseScreenBillingTest.openPurchaseScreen(3);
        // The recorder goes in after the screen is opened, so only calls made from here on are
        // captured.
        List<String> redeemed = recordRedeemedCoupons();
        // Read before the coupon is entered, so the download check below uses the same language
        // the screen ran with.
        Language language = LanguageManager.getInstance().getAppLanguage();
        try {
            enterCoupon(screen.get(), "ROMEFREE");
            String offer = "Your coupon gives you the Rome guide for free.";
            // The instanceof check comes first because the latest dialog may be a different kind,
            // or still the coupon prompt, while the offer is being prepared.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                    && offer.equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText())));
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

            GuideManager manager = GuideManager.getInstance();
            // Both conditions are awaited together, since the download and the redeem report may
            // finish in either order.
            waitFor(() -> manager.getCurrentGuideList().isDownloaded(3, language) && !redeemed.isEmpty());
            // The guide must be recorded as purchased, not just downloaded, which is how a free
            // coupon is treated as paid.
            assertTrue(manager.getCurrentGuideList().isPurchased(3, 0L));
            // One entry means the redemption is reported exactly once, as the code and campaign
            // joined by a space.
            assertEquals(Collections.singletonList("ROMEFREE utm_campaign=romefree"), redeemed);
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void discountCouponShowsTheDiscountedStorePrice() throws Exception {
        ActivityController<PurchaseActivity> screen = PurchaseScreenBillingTest.openPurchaseScreen(1);
        try {
            enterCoupon(screen.get(), "VIENNA50");
            // The discounted per-guide price appears only once the store product for the coupon
            // has been loaded.
            waitFor(() -> Screens.texts(screen.get()).contains("€2.49 / guide"));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    private static void enterCoupon(PurchaseActivity screen, String code) throws Exception {
        // Run between the steps so the coupon button, and then its prompt, exist before they are
        // used.
        idle();
        screen.findViewById(R.id.PurchaseFragment_Button_EnterCoupon).performClick();
        idle();
        // The prompt is assumed to be the newest dialog at this point.
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.Dialog_EditText)).setText(code);
        // Confirms without waiting; each caller waits for its own outcome.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Puts a back end in place of the analyzers' stand-ins that records the coupons the app reports redeemed. */
    private static List<String> recordRedeemedCoupons() throws Exception {
        // Synchronized because the recorder may be called off the test thread while waitFor reads
        // the list.
        List<String> redeemed = Collections.synchronizedList(new ArrayList<>());
        Analyzer recorder = (Analyzer) Proxy.newProxyInstance(Analyzer.class.getClassLoader(), new Class<?>[]{Analyzer.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("logCouponRedeem")) {
                        // args[2] and args[3] are taken as the coupon code and its campaign text;
                        // the expected string in the test shows that order.
                        redeemed.add(args[2] + " " + args[3]);
                    }
                    return null;
                });
        Field analyzers = AnalyticsManager.class.getDeclaredField("mAnalyzers");
        analyzers.setAccessible(true);
        analyzers.set(AnalyticsManager.getInstance(), new ArrayList<>(Collections.singletonList(recorder)));
        return redeemed;
    }
}

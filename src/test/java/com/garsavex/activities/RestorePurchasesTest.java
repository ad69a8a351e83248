/*
 * Opens the restore screen, taps restore and polls until the latest dialog is a showing
 * MaterialDialog whose content is the no-purchases-found string, closing the screen in finally.
 */
package com.garsavex.activities;

import android.app.Application;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppTestCase;
import com.garsavex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Restoring purchases on the restore screen with nothing bought in the store stand-in: the
 * screen says that no purchases were found.
 */
public class RestorePurchasesTest extends AppTestCase {

    @Test
    public void restoreWithNothingBoughtShowsThatNoPurchasesWereFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RestorePurchasesActivity> screen = Robolectric.buildActivity(RestorePurchasesActivity.class,
                RestorePurchasesActivity.newIntent(false, app)).setup();
        try {
            // Pending startup work runs before the button is clicked.
            idle();
            screen.get().findViewById(R.id.RestorePurchaseFragment_RestoreButton).performClick();
            String nothingFound = app.getString(R.string.restore_purchase_fragment_no_purchases_found);
            // Each poll needs the latest dialog to be a MaterialDialog, showing, with content
            // equal to the app's string, so another dialog or a different message keeps the wait
            // going.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                    && nothingFound.equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText())));
        } finally {
            // Closed even after a failure, so the screen does not outlive the test.
            screen.pause().stop().destroy();
        }
    }
}

package com.garsavex.activities.dialogs;

import android.os.Bundle;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppTestCase;
import com.garsavex.activities.AboutUsActivity;
import com.garsavex.activities.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** A prompt with a message above its own view, as the review prompt asks for a text. */
public class PromptDialogTest extends AppTestCase {

    /** The screen is restored from its saved state, as after the app's process was reclaimed: the message still shows. */
    @Test
    public void promptKeepsItsMessageWhenRestored() throws Exception {
        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        screen.get().getDialogManager().showPromptUser("Info", "Write your review", new EditText(screen.get()), "OK", "Cancel", null);
        idle();
        Bundle saved = new Bundle();
        screen.saveInstanceState(saved).pause().stop().destroy();

        Robolectric.buildActivity(AboutUsActivity.class).setup(saved);
        idle();
        MaterialDialog restored = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.textsOf(restored.getWindow().getDecorView()).contains("Write your review"));
    }
}

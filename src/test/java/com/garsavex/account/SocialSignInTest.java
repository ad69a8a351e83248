/*
 * Opens the sign-in screen, then taps the Facebook and Google buttons in turn while PostedEvents
 * records EventBus posts. Facebook must post a cancelled AuthenticationFailedEvent without a
 * toast; Google must post a non-cancelled one, show the general error toast and leave nobody
 * signed in. The finally block unregisters the recorder and tears the activity down even when an
 * assertion fails.
 */
package com.garsavex.account;

import android.app.Activity;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.account.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Facebook and Google sign-in from the sign-in screen: without their services (the stand-ins) the
 * Facebook login ends cancelled and Google is unavailable; the screen takes its failure path and
 * nobody is signed in.
 */
public class SocialSignInTest extends AppTestCase {

    @Test
    public void facebookEndsCancelledAndGoogleUnavailable() throws Exception {
        // Only needed to build the launch Intent through newIntent; it is never set up.
        Activity caller = Robolectric.buildActivity(Activity.class).get();
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class, SignInActivity.newIntent(caller)).setup();
        SignInActivity signIn = screen.get();
        // Registered after setup, so only posts caused by the clicks are recorded.
        PostedEvents events = PostedEvents.register();
        try {
            signIn.findViewById(R.id.sign_in_fragment_button_facebook).performClick();
            waitFor(() -> events.last(AuthenticationFailedEvent.class) != null);
            assertTrue(events.last(AuthenticationFailedEvent.class).isCanceled());
            assertNull(ShadowToast.getLatestToast());

            signIn.findViewById(R.id.sign_in_fragment_button_google_plus).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // last returns the newest matching event, so this checks the one posted after the
            // Google tap, not the earlier cancelled one.
            assertFalse(events.last(AuthenticationFailedEvent.class).isCanceled());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_general_error), ShadowToast.getTextOfLatestToast());
            assertNull(UserAccountManager.getInstance().getSignedInUser());
        } finally {
            events.unregister();
            screen.pause().stop().destroy();
        }
    }
}

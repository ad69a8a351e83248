/*
 * Drives the account manager both directly and through the account screens against the server of
 * AppTestCase, reading each outcome from the events the manager posts, which PostedEvents collects
 * from setup on. signUp walks the whole sign-up chain of mailed code, verification, input check
 * and sign-up, and every test starts from the user it returns; signIn reuses the same address with
 * a given password. Screens built through open are recorded in mScreens so the teardown can close
 * them before the collector is unregistered and the session invalidated. The device limit test
 * changes the stored ua hash and restores it in finally, so a later test finds the original hash.
 */
package com.garsavex.account;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garsavex.AppTestCase;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.Screens;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.ChangeEmailActivity;
import com.garsavex.activities.account.EditAccountActivity;
import com.garsavex.activities.account.SignedOutAccountFragment;
import com.garsavex.analytics.LoggedAnalytics;
import com.garsavex.guide.SyncDownSuccessfulEvent;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.api.VerifyCodeResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The e-mail account against the content server stand-in: sign-up with the mailed code, sign-out,
 * sign-in, and the failures the app reports; on the account screens, signing out and changing the
 * e-mail address and the name.
 */
public class UserAccountTest extends AppTestCase {

    /**
     * The one address and password every sign-up and sign-in here uses; the server's record of
     * mailed codes is looked up by this address.
     */
    private static final String EMAIL = "anna@example.org";
    private static final String PASSWORD = "secret1";

    private UserAccountManager mAccounts;
    private Language mLanguage;
    private PostedEvents mEvents;
    /**
     * Controllers of the screens built by open, in opening order; the teardown destroys each one.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void startApp() {
        RuntimeEnvironment.getApplication();
        mAccounts = UserAccountManager.getInstance();
        mLanguage = LanguageManager.getInstance().getAppLanguage();
        // Registered before any call of a test, so every event the manager posts can be read back
        // with last.
        mEvents = PostedEvents.register();
    }

    @After
    public void signOutLocally() throws Exception {
        // the screens opened are closed, so none of them hears the next test's events
        idle();
        // Each screen goes through pause, stop and destroy in that order, the lifecycle the
        // controller expects after setup left it resumed.
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        // Unregistered before the session is invalidated, so events from dropping the session are
        // not collected.
        mEvents.unregister();
        mAccounts.invalidateSession();
        // the main thread delivers what is posted to it, so nothing stays pending for the next test
        idle();
    }

    /** The way CompleteSignupFragment goes once the code of the sign-up e-mail reached it. */
    private User signUp() {
        // Each step asserts its success event before the next one runs, so a failure shows which
        // step of the chain broke.
        mAccounts.sendSignupEmail(EMAIL, null, null, mLanguage);
        assertNotNull(mEvents.last(SendSignUpEmailSuccessfulEvent.class));
        // The code exists only in the mail the server recorded for this address, and it is needed
        // twice: to verify and again to sign up.
        String code = server.getLastMailedCode(EMAIL);

        // The verification response carries the user id that both the input check and the sign-up
        // take.
        VerifyCodeResponse verified = mAccounts.verifyCode(code, null, mLanguage);
        assertNotNull(mEvents.last(VerifyCodeSuccessfulEvent.class));
        mAccounts.checkUserInput(verified.getUserId(), "Anna", PASSWORD, mLanguage);
        assertNotNull(mEvents.last(CheckUserInputSuccessfulEvent.class));
        // The password goes in wrapped in the app's own identity provider; the returned user is
        // the signed-in one, as the first test checks through SignInSuccessfulEvent.
        return mAccounts.signUp(verified.getUserId(), code, new GarsavexIdentityProvider(PASSWORD), "Anna", null, null, false, mLanguage);
    }

    private User signIn(String password) {
        // Only the password varies between calls; a refused sign-in returns null and posts
        // SignInFailedEvent instead of a user.
        return mAccounts.signIn(new GarsavexIdentityProvider(password), EMAIL, null, null, true, mLanguage);
    }

    @Test
    public void signsUpWithTheMailedCodeThenSignsOutAndInAgain() {
        User user = signUp();
        assertEquals(EMAIL, user.getEmail());
        assertNotNull(mEvents.last(SignInSuccessfulEvent.class));

        // After signing out the manager holds no user, so the following sign-in must find the
        // account on the server again; equal ids show it is the same account.
        mAccounts.signOut();
        assertNotNull(mEvents.last(SignOutSuccessfulEvent.class));
        assertNull(mAccounts.getSignedInUser());

        assertEquals(user.getId(), signIn(PASSWORD).getId());
        // The name given at sign-up comes back with the signed-in user.
        assertEquals("Anna", mAccounts.getSignedInUser().getUsername());
    }

    @Test
    public void wrongPasswordIsRefusedAndSigningOutWithoutUserFails() {
        signUp();
        mAccounts.signOut();

        // A refused password returns null and leaves nobody signed in; the failure event carries
        // both a code and a message.
        assertNull(signIn("wrong-password"));
        SignInFailedEvent failed = mEvents.last(SignInFailedEvent.class);
        assertEquals(1007, failed.getErrorCode());
        assertNotNull(failed.getErrorMessage());
        assertNull(mAccounts.getSignedInUser());

        // With no user left, signOut returns null and posts SignOutFailedEvent rather than
        // success.
        assertNull(mAccounts.signOut());
        assertNotNull(mEvents.last(SignOutFailedEvent.class));
    }

    /** Three devices are the limit: a fourth is refused until one is deactivated with the code the refusal carries. */
    @Test
    public void deviceLimitIsLiftedByDeactivatingADevice() throws Exception {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // The device's own hash is kept so the finally block can put it back whichever assertion
        // fails.
        String ownUaHash = preferences.getUaHash();
        User user = signUp();
        // the sync that follows the new user reads the stored ua hash in the background and writes it
        // back, so the device is switched only once that sync is done
        waitFor(() -> asyncTasksDone() && mEvents.last(SyncDownSuccessfulEvent.class) != null);
        // Counting the device of the sign-up as the first, the two extra hashes reach the limit: 1
        // + 2 = 3 active devices, the number the refusal reports below.
        try {
            for (String otherDevice : new String[]{"second-device", "third-device"}) {
                preferences.setUaHash(otherDevice);
                assertNotNull(signIn(PASSWORD));
            }
            // A fourth hash is refused with null; the refusal lists the three active devices and
            // carries the code deactivateDevice needs.
            preferences.setUaHash("fourth-device");
            assertNull(signIn(PASSWORD));
            SignInFailedEvent refused = mEvents.last(SignInFailedEvent.class);
            assertEquals(1009, refused.getErrorCode());
            assertEquals(3, refused.getActiveDeviceLimit());
            assertEquals(3, refused.getImmutableDeviceList().size());

            // Deactivating the second listed device frees one place, 3 - 1 = 2, so the same fourth
            // hash is then accepted and fills the limit again.
            mAccounts.deactivateDevice(user.getId(), refused.getCode(), refused.getImmutableDeviceList().get(1), mLanguage);
            assertNotNull(mEvents.last(DeactivateDeviceSuccessfulEvent.class));
            assertNotNull(signIn(PASSWORD));
        } finally {
            preferences.setUaHash(ownUaHash);
        }
    }

    /** Opens the screen as the intent starts it. */
    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup runs the screen through create, start, resume and visible, so it is fully shown;
        // the controller is recorded so the teardown can close it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        return controller;
    }

    private ActivityController<AccountActivity> openAccountScreen() {
        return open(AccountActivity.class, AccountActivity.newIntent(RuntimeEnvironment.getApplication()));
    }

    /** The edit screen the profile on the account screen opens. */
    private EditAccountActivity openEditScreen(AccountActivity account) throws Exception {
        // A click on the profile container starts the edit screen; the started intent is read back
        // and checked before the screen is built from it.
        account.findViewById(R.id.signed_in_account_fragment_account_info_container).performClick();
        Intent edit = waitForStartedActivity();
        assertEquals(EditAccountActivity.class.getName(), edit.getComponent().getClassName());
        return open(EditAccountActivity.class, edit).get();
    }

    @Test
    public void signingOutOnTheEditScreenBringsBackTheSignedOutAccountScreen() throws Exception {
        signUp();
        ActivityController<AccountActivity> account = openAccountScreen();
        EditAccountActivity edit = openEditScreen(account.get());
        // Started only after sign-up and opening the screens, the record is used here just to see
        // that the sign-out was logged.
        List<String> logged = LoggedAnalytics.record();

        edit.findViewById(R.id.account_edit_button_sign_out).performClick();
        // The edit screen finishes itself on sign-out; the test waits for that instead of a fixed
        // time.
        waitFor(edit::isFinishing);
        assertTrue(logged.contains("logSignedOut"));
        // The account screen is checked only after a pause and resume, the way it returns to the
        // front once the edit screen has closed.
        account.pause().resume();
        assertTrue(account.get().getSupportFragmentManager().findFragmentById(R.id.SingleFragmentActivity_FragmentContainer) instanceof SignedOutAccountFragment);
    }

    @Test
    public void changedEmailAddressShowsOnceTheMailedLinkIsOpened() throws Exception {
        signUp();
        ActivityController<AccountActivity> account = openAccountScreen();
        EditAccountActivity edit = openEditScreen(account.get());
        edit.findViewById(R.id.account_edit_button_change_email).performClick();
        ChangeEmailActivity change = open(ChangeEmailActivity.class, waitForStartedActivity()).get();
        ((EditText) change.findViewById(R.id.change_email_fragment_input_email)).setText("anna.new@example.org");
        change.findViewById(R.id.change_email_fragment_button_send).performClick();
        // The change screen finishes once the request is sent; the address itself changes only
        // after the mailed link is opened.
        waitFor(change::isFinishing);

        // the link of the mail, opened in a browser, confirms the change on the server
        List<String> mails = server.getSentMails();
        // The newest recorded mail is the one the change request sent.
        String mail = mails.get(mails.size() - 1);
        // The link runs from the first "http" to the next space, so the mail must have a space
        // after the link; without one indexOf returns -1 and substring throws.
        String link = mail.substring(mail.indexOf("http"), mail.indexOf(' ', mail.indexOf("http")));
        // Opening the URL directly, as a browser would, makes the server apply the change; the
        // page it returns names the new address.
        try (InputStream page = new URL(link).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("anna.new@example.org"));
        }
        // back on the account screen, which refreshes the user data
        account.pause().resume();
        // After the resume the screen reloads the user data; the test polls until the new address
        // is among the visible texts.
        waitFor(() -> Screens.texts(account.get()).contains("anna.new@example.org"));
    }

    @Test
    public void editedNameReachesTheServerAndShowsOnTheAccountScreen() throws Exception {
        signUp();
        AccountActivity account = openAccountScreen().get();
        EditText name = (EditText) openEditScreen(account).findViewById(R.id.account_edit_user_name);

        name.setText("Anna Maria");
        // The name is submitted through the keyboard's done action, as a user would finish typing.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> Screens.texts(account).contains("Anna Maria"));
        // Fetching the user again from the server shows the name was stored there, not only on the
        // screen.
        assertEquals("Anna Maria", mAccounts.refreshUserData(mLanguage).getUsername());
    }
}

package com.garsavex.account;

import com.garsavex.AppTestCase;
import com.garsavex.DataController;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.api.VerifyCodeResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The e-mail account against the content server stand-in: sign-up with the mailed code, sign-out,
 * sign-in, and the failures the app reports.
 */
public class UserAccountTest extends AppTestCase {

    private static final String EMAIL = "anna@example.org";
    private static final String PASSWORD = "secret1";

    private UserAccountManager mAccounts;
    private Language mLanguage;
    private PostedEvents mEvents;

    @Before
    public void startApp() {
        RuntimeEnvironment.getApplication();
        mAccounts = UserAccountManager.getInstance();
        mLanguage = LanguageManager.getInstance().getAppLanguage();
        mEvents = PostedEvents.register();
    }

    @After
    public void signOutLocally() {
        mEvents.unregister();
        mAccounts.invalidateSession();
    }

    /** The way CompleteSignupFragment goes once the code of the sign-up e-mail reached it. */
    private User signUp() {
        mAccounts.sendSignupEmail(EMAIL, null, null, mLanguage);
        assertNotNull(mEvents.last(SendSignUpEmailSuccessfulEvent.class));
        String code = server.getLastMailedCode(EMAIL);

        VerifyCodeResponse verified = mAccounts.verifyCode(code, null, mLanguage);
        assertNotNull(mEvents.last(VerifyCodeSuccessfulEvent.class));
        mAccounts.checkUserInput(verified.getUserId(), "Anna", PASSWORD, mLanguage);
        assertNotNull(mEvents.last(CheckUserInputSuccessfulEvent.class));
        return mAccounts.signUp(verified.getUserId(), code, new GarsavexIdentityProvider(PASSWORD), "Anna", null, null, false, mLanguage);
    }

    private User signIn(String password) {
        return mAccounts.signIn(new GarsavexIdentityProvider(password), EMAIL, null, null, true, mLanguage);
    }

    @Test
    public void signsUpWithTheMailedCodeThenSignsOutAndInAgain() {
        User user = signUp();
        assertEquals(EMAIL, user.getEmail());
        assertNotNull(mEvents.last(SignInSuccessfulEvent.class));

        mAccounts.signOut();
        assertNotNull(mEvents.last(SignOutSuccessfulEvent.class));
        assertNull(mAccounts.getSignedInUser());

        assertEquals(user.getId(), signIn(PASSWORD).getId());
        assertEquals("Anna", mAccounts.getSignedInUser().getUsername());
    }

    @Test
    public void wrongPasswordIsRefusedAndSigningOutWithoutUserFails() {
        signUp();
        mAccounts.signOut();

        assertNull(signIn("wrong-password"));
        SignInFailedEvent failed = mEvents.last(SignInFailedEvent.class);
        assertEquals(1007, failed.getErrorCode());
        assertNotNull(failed.getErrorMessage());
        assertNull(mAccounts.getSignedInUser());

        assertNull(mAccounts.signOut());
        assertNotNull(mEvents.last(SignOutFailedEvent.class));
    }

    /** Three devices are the limit: a fourth is refused until one is deactivated with the code the refusal carries. */
    @Test
    public void deviceLimitIsLiftedByDeactivatingADevice() {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        String ownUaHash = preferences.getUaHash();
        User user = signUp();
        try {
            for (String otherDevice : new String[]{"second-device", "third-device"}) {
                preferences.setUaHash(otherDevice);
                assertNotNull(signIn(PASSWORD));
            }
            preferences.setUaHash("fourth-device");
            assertNull(signIn(PASSWORD));
            SignInFailedEvent refused = mEvents.last(SignInFailedEvent.class);
            assertEquals(1009, refused.getErrorCode());
            assertEquals(3, refused.getActiveDeviceLimit());
            assertEquals(3, refused.getImmutableDeviceList().size());

            mAccounts.deactivateDevice(user.getId(), refused.getCode(), refused.getImmutableDeviceList().get(1), mLanguage);
            assertNotNull(mEvents.last(DeactivateDeviceSuccessfulEvent.class));
            assertNotNull(signIn(PASSWORD));
        } finally {
            preferences.setUaHash(ownUaHash);
        }
    }
}

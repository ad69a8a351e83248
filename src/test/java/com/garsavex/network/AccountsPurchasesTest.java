/*
 * Exercises account and purchase calls against the test content server that the base case provides
 * as server. The shared signUp helper, which other tests in this package also call, runs the
 * three-step e-mail sign-up and waits for the background work it starts. The tests then check that
 * the session survives a fresh request handler, and that a wrong password and an unknown address
 * are refused with the same code. They also check that coupon and restore-purchase requests answer
 * as the seeded data expects.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.AppTestCase;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.RestorePurchasesResponse;
import com.garsavex.network.api.SignInRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import contentserver.ContentServer;

import static com.garsavex.network.api.CouponRequest.CouponRequestType.HAS_VALID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Accounts and purchases as the app asks the content server for them. */
public class AccountsPurchasesTest extends AppTestCase {

    /**
     * Signs up as the app does: e-mail, the mailed code verified, then the sign-up with a password.
     * Waits for the work the app starts on a new user (guide lists, trip sync) to end.
     */
    static User signUp(ContentServer server, String email, String password) throws Exception {
        UserAccountManager accounts = UserAccountManager.getInstance();
        assertTrue(accounts.sendSignupEmail(email, null, null, Language.en).isApiStatusOK());
        // The code is read from the server's record of the last mail sent to that address, so
        // sendSignupEmail must have succeeded first.
        String code = server.getLastMailedCode(email);
        // verifyCode turns the mailed code into the user id, which the sign-up step needs together
        // with that same code.
        long userId = accounts.verifyCode(code, null, Language.en).getUserId();
        User user = accounts.signUp(userId, code, new GarsavexIdentityProvider(password), "Anna", null, null, false, Language.en);
        waitFor(AppTestCase::asyncTasksDone);
        return user;
    }

    @Test
    public void signsUpKeepsTheSessionCookieSignsOutAndSignsInAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserAccountManager accounts = UserAccountManager.getInstance();
        assertEquals("anna@example.com", signUp(server, "anna@example.com", "secret1").getEmail());

        // a new handler reads the cookies from the preferences, as after a restart of the app
        NetworkManager.getInstance().resetRequestHandler();
        assertNotNull(accounts.refreshUserData(Language.en));

        accounts.signOut();
        assertNull(accounts.getSignedInUser());
        // The server answers 1007 both for a wrong password on a known address and for a right
        // password on an unknown address, so the two failures share one code.
        assertEquals(1007, NetworkManager.getInstance().execute(new SignInRequest(new GarsavexIdentityProvider("wrong1"),
                "anna@example.com", null, null, true, Language.en, context)).getApiResponseCode());
        assertEquals(1007, NetworkManager.getInstance().execute(new SignInRequest(new GarsavexIdentityProvider("secret1"),
                "nobody@example.com", null, null, true, Language.en, context)).getApiResponseCode());
        assertEquals("Anna", accounts.signIn(new GarsavexIdentityProvider("secret1"), "anna@example.com", null, null, true, Language.en).getUsername());
    }

    @Test
    public void couponAnswersForItsGuideNoCouponIsAnErrorRestoreFindsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager network = NetworkManager.getInstance();

        // Guide 1 with the code VIENNA50 is expected to come back OK, naming a discount product id
        // built on the guide's product id.
        CouponResponse coupon = network.execute(new CouponRequest(context, Language.en, HAS_VALID, 1, "com.garsavex.guide.vienna", "VIENNA50"));
        assertTrue(coupon.isApiStatusOK());
        assertEquals("com.garsavex.guide.vienna.discount50", coupon.getDiscountProductId());
        // A request for guide 2 with no coupon code must fail rather than answer that there is no
        // coupon.
        assertFalse(network.execute(new CouponRequest(context, Language.en, HAS_VALID, 2, "com.garsavex.guide.paris", null)).isApiStatusOK());

        // Restoring with an empty list of owned purchases must still succeed, and both restored
        // lists must be empty.
        RestorePurchasesResponse restored = GuideManager.getInstance().restorePurchases(Collections.emptyList(), false, 0, Language.en);
        assertTrue(restored.isApiStatusOK());
        assertTrue(restored.getGuideRestoredPurchases().isEmpty() && restored.getPackageRestoredPurchases().isEmpty());
    }
}

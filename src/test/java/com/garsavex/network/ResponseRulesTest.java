/*
 * Checks how responses are judged and how failures surface to callers. parse wraps a literal XML
 * body in an HTTP 200 entity and runs it through the same buildResponse and parse steps a
 * CheckSessionRequest uses, so the status rules can be tested without a server. The other tests
 * point the API at a closed port and drop the session, to see failed requests and the local
 * sign-out.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.AppTestCase;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.api.ApiManager;
import com.garsavex.models.Language;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.CheckSessionRequest;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the app's requests rest on. */
public class ResponseRulesTest extends AppTestCase {

    @Test
    public void apiStatusFollowsTheStatusAndErrorCodeOfTheResponseElement() throws Exception {
        APIResponse fail = parse("<response status=\"FAIL\" err_code=\"1010\" user_message=\"Please enter a valid e-mail address.\"/>");
        assertFalse(fail.isApiStatusOK());
        assertEquals(1010, fail.getApiResponseCode());
        assertEquals("Please enter a valid e-mail address.", fail.getUserMessage());
        // Together these cases show that OK needs an error code of 0 in a well-formed document: an
        // element with no attributes fails, while err_code 0 alone passes.
        assertFalse(parse("<response/>").isApiStatusOK());
        assertTrue(parse("<response err_code=\"0\"/>").isApiStatusOK());
        // an answer cut off after an OK root element
        assertFalse(parse("<response status=\"OK\" err_code=\"0\"><list guide_id=\"1\"").isApiStatusOK());
    }

    @Test
    public void failedConnectionGivesAFailedResponseInsteadOfACrash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 1 on the loopback address normally has no listener, so the connection is refused at
        // once instead of waiting for a timeout.
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http://127.0.0.1:1"));
        try {
            APIResponse response = NetworkManager.getInstance().execute(new CheckSessionRequest(context, Language.en));
            assertTrue(response.requestFailed());
            assertFalse(response.isApiStatusOK());
            // With the server unreachable, signIn returns null instead of throwing.
            assertNull(UserAccountManager.getInstance().signIn(new GarsavexIdentityProvider("secret1"), "anna@example.com", null, null, true, Language.en));
        } finally {
            // ApiManager is a shared instance, so the default URL is restored in finally; a
            // leftover unreachable URL would break the tests that run after this one.
            ApiManager.getInstance().setApiRequestServerUrl(ApiManager.getInstance().getDefaultApiRequestServerUrl());
        }
    }

    @Test
    public void sessionTheServerNoLongerKnowsSignsTheUserOutLocally() throws Exception {
        UserAccountManager accounts = UserAccountManager.getInstance();
        AccountsPurchasesTest.signUp(server, "lea@example.com", "secret1");
        NetworkManager.getInstance().clearSession();
        // After the session is cleared, refreshing user data returns null and the signed-in user
        // is dropped locally as well.
        assertNull(accounts.refreshUserData(Language.en));
        assertNull(accounts.getSignedInUser());
    }

    /** The body as the app reads an XML answer of the content server. */
    private static APIResponse parse(String body) throws Exception {
        BasicHttpResponse http = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        http.setEntity(new StringEntity(body, "UTF-8"));
        // The request only supplies the response type and its parsing; it is never sent.
        APIResponse response = new CheckSessionRequest(RuntimeEnvironment.getApplication(), Language.en).buildResponse(http, null);
        response.parse();
        return response;
    }
}

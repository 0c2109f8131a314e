/*
 * Robolectric tests call FacebookActivity's static entry points and check what reaches Unity and
 * what UnityHost's server receives. login, idToken and authData each start a login screen on the
 * host activity. finishLogin plays that screen by building a result intent from key/value pairs
 * and passing it to the listener with the screen's own request code. A successful login posts its
 * sign-in payload to /id/migration and then /id/tokeninfo. authData answers Unity with the
 * server's request list still empty. setUp starts the host, creates the listener, configures with
 * device-1 and inits; tearDown stops the server.
 */
package com.ixlerel.facebook;

import static com.ixlerel.UnityHost.await;
import static com.ixlerel.UnityHost.awaitRequest;
import static com.ixlerel.UnityHost.config;
import static com.ixlerel.UnityHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.facebook.AccessToken;
import com.ixlerel.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest {

    private Activity host;
    private FacebookActivity listener;

    @Before
    public void setUp() throws Exception {
        host = UnityHost.start();
        listener = new FacebookActivity();
        listener.onCreate(null);
        FacebookActivity.configure(config(",\"deviceUniqueIdentifier\":\"device-1\""));
        FacebookActivity.init();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Plays the login screen the bridge started: hands its result to the listener as the host does. */
    private void finishLogin(int resultCode, String... extras) {
        IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        // Every login screen must ask for exactly one permission, public_profile.
        assertEquals(List.of("public_profile"), screen.intent.getStringArrayListExtra("permissions"));
        Intent data = new Intent();
        // extras alternate key and value, so callers pass an even count. For example, ("error",
        // "denied") puts error=denied.
        for (int i = 0; i < extras.length; i += 2) data.putExtra(extras[i], extras[i + 1]);
        listener.onActivityResult(screen.requestCode, resultCode, data);
    }

    private void signIn(String token) {
        // A successful result carries the token, user ID and application ID. The token becomes
        // id_token in what Unity receives.
        finishLogin(Activity.RESULT_OK, "token", token, "user_id", "user-1", "application_id", "fb-app");
    }

    private static JSONObject state(JSONObject auth) throws Exception {
        return new JSONObject(new String(Base64.decode(auth.getString("state"), Base64.DEFAULT)));
    }

    @Test
    public void configureReplacesConfigAndKeepsItForNull() {
        // configure in setUp took application ID 1001 and the server's URL from UnityHost.config.
        assertEquals(1001, FacebookActivity.applicationId);
        assertEquals(server.url(), Configure.getInstance().getUrl());
        // An empty string leaves the current config in place, so the URL is unchanged.
        FacebookActivity.configure("");
        assertEquals(server.url(), Configure.getInstance().getUrl());
        // A JSON config with serviceUrl replaces the URL that Configure reports.
        FacebookActivity.configure("{\"testMode\":false,\"serviceUrl\":\"http://127.0.0.1:1\"}");
        assertEquals("http://127.0.0.1:1", Configure.getInstance().getUrl());
    }

    @Test
    public void loginMigratesThenSignsIn() throws Exception {
        FacebookActivity.login();
        signIn("fb-token-1");
        // login's answer arrives only after the server has replied, so the test waits for it.
        JSONObject auth = new JSONObject(await("OnSignInFacebook"));
        assertEquals("fb-token-1", auth.getString("id_token"));
        JSONObject state = state(auth);
        assertEquals("1001", state.getString("application_id"));
        assertEquals("device-1", state.getString("device_unique_identifier"));
        assertEquals("DEV", state.getString("environment"));
        assertEquals("FB", state.getString("platform"));
        // The server received the same payload that Unity got, first at /id/migration and then at
        // /id/tokeninfo.
        assertEquals(auth.toString(), new JSONObject(awaitRequest("/id/migration")).toString());
        assertEquals(auth.toString(), new JSONObject(awaitRequest("/id/tokeninfo")).toString());
        // After both replies, the migration reports migrated true and the player reports migrated
        // false.
        assertTrue(new JSONObject(FacebookActivity.getMigration()).getBoolean("migrated"));
        assertFalse(new JSONObject(FacebookActivity.getPlayer()).getBoolean("migrated"));
    }

    @Test
    public void loginFailsWhenTokenInfoIsRefused() throws Exception {
        FacebookActivity.login();
        signIn("fb-token-1");
        // Waits without idling the main looper: the tokeninfo call, made when the migration answer
        // is handled there, goes out only once the server is stopped.
        for (int i = 0; !served("/id/migration"); i++) {
            if (i == 2000) fail("no migration request");
            Thread.sleep(10);
        }
        // Once the server stops, the pending tokeninfo call fails and Unity gets OnFailureFacebook
        // with 0.
        server.stop();
        assertEquals("0", await("OnFailureFacebook"));
        UnityPlayer.messages.clear();
        // A fresh login with no server at all fails the same way, with 0.
        FacebookActivity.login();
        signIn("fb-token-1");
        assertEquals("0", await("OnFailureFacebook"));
    }

    private static boolean served(String path) {
        // The scan holds the list's lock, because the server may add requests while the test reads
        // the list.
        synchronized (server.requests) {
            // Each request's first element is its path.
            for (String[] request : server.requests) if (request[0].equals(path)) return true;
        }
        return false;
    }

    @Test
    public void loginErrorReachesUnity() throws Exception {
        FacebookActivity.login();
        // An error extra makes login answer OnErrorFacebook with the error text, and it sends
        // nothing to the server.
        finishLogin(Activity.RESULT_OK, "error", "network down");
        assertEquals("network down", await("OnErrorFacebook"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void canceledLogins() throws Exception {
        FacebookActivity.login();
        finishLogin(Activity.RESULT_CANCELED);
        FacebookActivity.idToken();
        finishLogin(Activity.RESULT_CANCELED);
        assertEquals("", await("OnCancelAuthTokenFacebook"));
        FacebookActivity.authData();
        finishLogin(Activity.RESULT_CANCELED);
        assertEquals("", await("OnCancelAuthDataFacebook"));
        // A count of two shows the canceled login sent no message, while the idToken and authData
        // cancels each answered with an empty string.
        assertEquals(2, UnityPlayer.messages.size());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void logoutClearsToken() throws Exception {
        FacebookActivity.idToken();
        signIn("fb-token-1");
        await("OnSignInAuthTokenFacebook");
        FacebookActivity.logout();
        // logout answers OnSignOutFacebook with an empty string and clears the SDK's current
        // access token.
        assertEquals("", await("OnSignOutFacebook"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void idTokenAndItsError() throws Exception {
        FacebookActivity.idToken();
        signIn("fb-token-2");
        JSONObject token = new JSONObject(await("OnSignInAuthTokenFacebook"));
        assertEquals("fb-token-2", token.getString("id_token"));
        assertEquals("FB", token.getString("platform"));
        // A second idToken opens a new screen, and an error there answers OnErrorAuthTokenFacebook
        // with the error text.
        FacebookActivity.idToken();
        finishLogin(Activity.RESULT_OK, "error", "denied");
        assertEquals("denied", await("OnErrorAuthTokenFacebook"));
    }

    @Test
    public void authDataAndItsError() throws Exception {
        FacebookActivity.authData();
        signIn("fb-token-3");
        JSONObject auth = new JSONObject(await("OnSignInAuthDataFacebook"));
        assertEquals("fb-token-3", auth.getString("id_token"));
        assertEquals("FB", state(auth).getString("platform"));
        assertEquals("device-1", state(auth).getString("device_unique_identifier"));
        // authData answered Unity without any request to the server.
        assertTrue(server.requests.isEmpty());
        FacebookActivity.authData();
        finishLogin(Activity.RESULT_OK, "error", "denied");
        assertEquals("denied", await("OnErrorAuthDataFacebook"));
        UnityPlayer.messages.clear();
        // Replacing DEV with NOPE in the config makes authData fail, with an error whose text
        // contains NOPE.
        FacebookActivity.configure(config(",\"deviceUniqueIdentifier\":\"device-1\"").replace("DEV", "NOPE"));
        FacebookActivity.authData();
        signIn("fb-token-3");
        assertTrue(await("OnErrorAuthDataFacebook").contains("NOPE"));
    }

    @Test
    public void authorizationErrorWithTokenLogsOutAndLogsInAgain() throws Exception {
        FacebookActivity.idToken();
        signIn("old-token");
        FacebookActivity.authData();
        // An authorization error while a token is held clears the token and starts a new login.
        // The next signIn plays that new screen, and authData answers with new-token and no error.
        finishLogin(Activity.RESULT_OK, "error", "token expired", "error_type", "authorization");
        assertNull(AccessToken.getCurrentAccessToken());
        signIn("new-token");
        assertEquals("new-token", new JSONObject(await("OnSignInAuthDataFacebook")).getString("id_token"));
        for (String[] message : UnityPlayer.messages) assertFalse(message[1].equals("OnErrorAuthDataFacebook"));
        // After logout no token is held, so the same authorization error is not retried and
        // reaches Unity as OnErrorAuthDataFacebook.
        FacebookActivity.logout();
        FacebookActivity.authData();
        finishLogin(Activity.RESULT_OK, "error", "token expired", "error_type", "authorization");
        assertEquals("token expired", await("OnErrorAuthDataFacebook"));
    }

    @Test
    public void logEventKeepsTypedKeys() {
        // 10000000000 is above the int maximum of 2,147,483,647, so it must stay a long. The
        // boolean is expected back as the string true.
        FacebookActivity.logEvent("level_up", "{\"level\":3,\"coins\":10000000000,\"ratio\":0.5,\"name\":\"forest\",\"boss\":true}");
        // The logger records each event as a pair of the event name and its Bundle.
        List<Pair<String, Bundle>> events = AuthFacebook.getInstance().appEventsLogger.events;
        assertEquals(1, events.size());
        assertEquals("level_up", events.get(0).first);
        Bundle bundle = events.get(0).second;
        assertEquals(5, bundle.size());
        assertEquals(3, bundle.get("level"));
        assertEquals(10000000000L, bundle.get("coins"));
        assertEquals(0.5, bundle.get("ratio"));
        assertEquals("forest", bundle.get("name"));
        assertEquals("true", bundle.get("boss"));
    }
}

/*
 * Runs CoreActivity's static entry points against a local game server and checks the text that
 * Unity receives. Each test starts a host activity, creates CoreActivity, and configures it in
 * test mode with the server's URL and the device id device-1, so every call goes to that server.
 * HTTP answers arrive on the main looper. For that reason the tests wait with await and
 * awaitRequest, which idle the looper, instead of asserting straight after a call.
 */
package com.ixlerel.android;

import static com.ixlerel.UnityHost.await;
import static com.ixlerel.UnityHost.awaitRequest;
import static com.ixlerel.UnityHost.config;
import static com.ixlerel.UnityHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.ixlerel.UnityHost;
import com.unity3d.player.UnityPlayer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    /**
     * Appended to the configure JSON; tests that need no device id configure again with an empty
     * extra.
     */
    private static final String DEVICE = ",\"deviceUniqueIdentifier\":\"device-1\"";

    @Before
    public void setUp() throws Exception {
        UnityHost.start();
        new CoreActivity().onCreate(null);
        CoreActivity.configure(config(DEVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configureReplacesConfigAndKeepsItForNull() {
        assertEquals(server.url(), Configure.getInstance().getUrl());
        assertEquals("device-1", Configure.getInstance().deviceUniqueIdentifier);
        // Both JSON null and an empty string leave the earlier configuration in place.
        CoreActivity.configure("null");
        CoreActivity.configure("");
        assertEquals(server.url(), Configure.getInstance().getUrl());
        // With testMode false, getUrl returns serviceUrl instead of testUrl.
        CoreActivity.configure("{\"testMode\":false,\"serviceUrl\":\"http://127.0.0.1:1\"}");
        assertEquals("http://127.0.0.1:1", Configure.getInstance().getUrl());
    }

    @Test
    public void loginMigratesThenSignsIn() throws Exception {
        // login with no version posts /id/migration before it signs in as a guest; the state sent
        // to Unity is Base64 text of the State JSON.
        CoreActivity.login();
        JSONObject auth = new JSONObject(await("OnSignInGuest"));
        JSONObject state = new JSONObject(new String(Base64.decode(auth.getString("state"), Base64.DEFAULT)));
        assertEquals("1001", state.getString("application_id"));
        assertEquals("device-1", state.getString("device_unique_identifier"));
        assertEquals("DEV", state.getString("environment"));
        assertEquals("LC", state.getString("platform"));
        // getMigration reports the migration as done, while the player record itself has migrated
        // set to false.
        assertTrue(new JSONObject(CoreActivity.getMigration()).getBoolean("migrated"));
        JSONObject player = new JSONObject(CoreActivity.getPlayer());
        assertFalse(player.getBoolean("migrated"));
        // The tokeninfo request body must equal the auth JSON that Unity got; both are passed
        // through JSONObject first so their formatting matches.
        assertEquals(new JSONObject(auth.toString()).toString(), new JSONObject(awaitRequest("/id/tokeninfo")).toString());
        // No log line under Core's tag may contain the id token.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(Core.TAG)) assertFalse(log.msg, log.msg.contains(auth.getString("id_token")));
    }

    @Test
    public void loginV1UsesIdentityTokenInfo() throws Exception {
        CoreActivity.login(1);
        JSONObject auth = new JSONObject(await("OnSignInGuest"));
        assertEquals(auth.toString(), new JSONObject(awaitRequest("/identity/tokeninfo")).toString());
        // Version 1 sends no migration request.
        for (String[] request : server.requests) assertNotEquals("/id/migration", request[0]);
    }

    @Test
    public void loginWithoutDeviceIdIsRefused() throws Exception {
        CoreActivity.configure(config(""));
        CoreActivity.login();
        // Without a device id the server refuses the login, and Unity gets the status 400 as text.
        assertEquals("400", await("OnFailureGuest"));
    }

    @Test
    public void loginFailsWhenTokenInfoIsRefused() throws Exception {
        CoreActivity.login();
        awaitRequest("/id/migration");
        // Stopping the server after the migration request makes the sign-in fail, and Unity gets
        // "0".
        server.stop();
        assertEquals("0", await("OnFailureGuest"));
        UnityPlayer.messages.clear();
        // loginProcessV2 called on its own also sends "0" when the server is gone.
        CoreActivity.loginProcessV2("token", "state");
        assertEquals("0", await("OnFailureGuest"));
    }

    @Test
    public void logoutForgetsPlayer() throws Exception {
        CoreActivity.login();
        await("OnSignInGuest");
        CoreActivity.logout();
        assertEquals("", await("OnSignOutGuest"));
        // logout sends empty text and clears the player.
        assertNull(CoreActivity.getPlayer());
    }

    @Test
    public void idTokenAndAuthData() throws Exception {
        CoreActivity.idToken();
        JSONObject token = new JSONObject(await("OnSignInAuthTokenGuest"));
        assertEquals("LC", token.getString("platform"));
        CoreActivity.authData();
        JSONObject data = new JSONObject(await("OnSignInAuthDataGuest"));
        // authData carries the same id token as idToken, plus the Base64 state.
        assertEquals(token.getString("id_token"), data.getString("id_token"));
        assertTrue(new String(Base64.decode(data.getString("state"), Base64.DEFAULT)).contains("\"platform\":\"LC\""));
    }

    @Test
    public void idTokenAndAuthDataRefused() throws Exception {
        CoreActivity.configure(config(""));
        CoreActivity.idToken();
        assertEquals("400", await("OnErrorAuthTokenGuest"));
        CoreActivity.authData();
        assertEquals("400", await("OnErrorAuthDataGuest"));
    }

    @Test
    public void serverStatusForThisAppAndVersion() throws Exception {
        CoreActivity.serverStatus();
        JSONObject status = new JSONObject(await("OnServerStatusSuccess"));
        assertEquals("OK", status.getString("status"));
        assertEquals("1001", status.getJSONObject("client").getString("app_name"));
        assertEquals("1.0.0", status.getJSONObject("client").getString("version"));
        // With the server stopped, the status call fails and Unity gets "0".
        server.stop();
        CoreActivity.serverStatus();
        assertEquals("0", await("OnServerStatusFailed"));
    }

    @Test
    public void queuedQueryIsSignedAndPostedBySchedule() throws Exception {
        // The service's schedule posts the queued query to /v2/query as an HS512-signed JWT. Its
        // subject is the user id and its claims are the JSON members plus a time; the number 3
        // comes back as the string "3".
        CoreActivity.connectivityQueryAdd("user-7", "{\"level\":3,\"stage\":\"forest\"}");
        String jwt = awaitRequest("/v2/query");
        Claims claims = Jwts.parser().setSigningKey("CHANGE_ME_SIGNING_KEY".getBytes()).parseClaimsJws(jwt).getBody();
        assertEquals("user-7", claims.getSubject());
        assertEquals("3", claims.get("level"));
        assertEquals("forest", claims.get("stage"));
        assertTrue(claims.get("time", Long.class) > 0);
        assertEquals("HS512", Jwts.parser().setSigningKey("CHANGE_ME_SIGNING_KEY".getBytes()).parseClaimsJws(jwt).getHeader().getAlgorithm());
    }

    @Test
    public void failedQueryPostGoesBackInQueue() throws Exception {
        // Shutting down and clearing the scheduler keeps the query in the queue until push is
        // called by hand.
        ConnectivityService.getInstance().service.shutdownNow();
        ConnectivityService.getInstance().service = null;
        CoreActivity.connectivityQueryAdd("user-8", "{}");
        String queued = ConnectivityService.getInstance().list.peek();
        server.stop();
        ConnectivityService.getInstance().push();
        // Waits up to 500 rounds of 10 ms while the list is empty, that is, until the failed post
        // has put the query back.
        for (int i = 0; i < 500 && ConnectivityService.getInstance().list.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(queued, ConnectivityService.getInstance().list.peek());
        ConnectivityManager connectivity = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, push leaves the query in the queue.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ConnectivityService.getInstance().push();
        assertEquals(queued, ConnectivityService.getInstance().list.peek());
    }

    @Test
    public void ipAddressOfEachFamily() {
        String v4 = CoreActivity.getIpAddress(true);
        String v6 = CoreActivity.getIpAddress(false);
        // The IPv6 text has no zone suffix and is in upper case.
        assertFalse(v4.contains(":"));
        assertTrue(v6.contains(":"));
        assertFalse(v6.contains("%"));
        assertEquals(v6.toUpperCase(), v6);
    }

    @Test
    public void toastShowsText() {
        CoreActivity.toastShow("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}

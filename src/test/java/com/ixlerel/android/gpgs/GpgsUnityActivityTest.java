/*
 * Robolectric tests call GpgsUnityActivity's static entry points the way Unity calls them, and
 * check the messages that come back through UnityPlayer. An entry point such as login, idToken or
 * authData starts a screen on the host activity. screen() plays that screen by passing a chosen
 * result to the listener's onActivityResult, and UnityHost.messages() then shows what reached
 * Unity. setUp starts the host, creates the listener, configures and initialises the bridge, signs
 * AuthGpgs out and clears the log, so each test begins signed out with no messages. tearDown stops
 * UnityHost's server.
 */
package com.ixlerel.android.gpgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.ixlerel.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpgsUnityActivityTest {

    /**
     * Expiry in epoch seconds, one hour from now. For example, at 1,700,000,000,000 ms it is
     * 1,700,000,000 + 3600 = 1,700,003,600, so an account picked with it reports isExpired false.
     */
    private static final long LATER = System.currentTimeMillis() / 1000 + 3600;

    private final GpgsUnityActivity listener = new GpgsUnityActivity();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // The host must exist before the listener's onCreate and before any screen opens, because
        // screen() reads the next started activity from this host.
        host = UnityHost.start();
        listener.onCreate(null);
        // The JSON fragment goes into UnityHost.config and adds the device identifier that the
        // state checks later expect as device-u.
        GpgsUnityActivity.configure(UnityHost.config(",\"deviceUniqueIdentifier\":\"device-u\""));
        // Messages are addressed to the game object named Gpgs, which is why every expected
        // message starts with "Gpgs.".
        GpgsUnityActivity.setGameObject("Gpgs");
        GpgsUnityActivity.init();
        // AuthGpgs is one shared instance, so this drops any account an earlier test left signed
        // in. Its callback does nothing.
        AuthGpgs.getInstance().logout(() -> { });
        // Clearing after init and logout leaves only the messages the test itself causes.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        UnityHost.server.stop();
    }

    /** Plays the screen the code started: checks its request code and hands its result to the listener. */
    private Intent screen(int requestCode, int resultCode, Intent result) {
        // If no screen was started, started is null and reading requestCode throws. Callers use
        // this only after an entry point that opens a screen.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        listener.onActivityResult(requestCode, resultCode, result);
        return started.intent;
    }

    private String signIn(String id, long expires) throws Exception {
        GpgsUnityActivity.login();
        // Login's screen must carry code 9002. The picked account's token is "token-" plus its id,
        // for example token-u-player.
        screen(9002, Activity.RESULT_OK, GoogleSignIn.pickAccount(id, "token-" + id, expires));
        String signIn = UnityHost.await("OnSignIn");
        UnityPlayer.messages.clear();
        return signIn;
    }

    private static JSONObject state(JSONObject data) throws Exception {
        // The state field holds Base64 of a JSON object, and decoding it exposes the platform,
        // application, device and environment fields.
        return new JSONObject(new String(Base64.decode(data.getString("state"), Base64.DEFAULT)));
    }

    @Test
    public void initAsksForTheWebClientsTokenWithGamesScopes() {
        // authData opens the sign-in screen, and its extras show the client ID and scopes that
        // init configured.
        GpgsUnityActivity.authData();
        Intent signInScreen = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("1001-ixlerel-game.apps.googleusercontent.com", signInScreen.getStringExtra("serverClientId"));
        assertArrayEquals(new String[] {"https://www.googleapis.com/auth/games_lite", "https://www.googleapis.com/auth/games"},
                signInScreen.getStringArrayExtra("scopes"));

        // An empty server client ID makes init show a toast that begins "Invalid server client
        // ID".
        GpgsUnityActivity.serverClientId = "";
        GpgsUnityActivity.init();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid server client ID"));
    }

    @Test
    public void loginFallsBackFromSilentSignInToTheScreenThenSignsInSilently() throws Exception {
        JSONObject data = new JSONObject(signIn("u-player", LATER));
        assertEquals("token-u-player", data.getString("id_token"));
        assertEquals("GG", state(data).getString("platform"));
        assertEquals("1001", state(data).getString("application_id"));
        assertEquals("device-u", state(data).getString("device_unique_identifier"));

        // With the account still signed in, a second login starts no screen and answers the same
        // payload at once.
        GpgsUnityActivity.login();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals("Gpgs.OnSignIn " + data + "\n", UnityHost.messages());
    }

    @Test
    public void canceledSignInScreensAnswerFailures() throws Exception {
        GpgsUnityActivity.login();
        // Each canceled screen is answered on its own callback with 12501. The token and data
        // callbacks add ": " and an empty message.
        screen(9002, Activity.RESULT_CANCELED, null);
        GpgsUnityActivity.idToken();
        screen(9999, Activity.RESULT_CANCELED, null);
        GpgsUnityActivity.authData();
        screen(10000, Activity.RESULT_CANCELED, null);
        assertEquals("Gpgs.OnFailure 12501\nGpgs.OnErrorAuthToken 12501: \nGpgs.OnFailureAuthData 12501: \n", UnityHost.messages());
        assertFalse(GpgsUnityActivity.isAuthenticated());
    }

    @Test
    public void idTokenAnswersTheTokenOfThePickedAccount() throws Exception {
        GpgsUnityActivity.idToken();
        // idToken's screen uses code 9999. Its answer holds only the token and platform GG, and it
        // leaves the bridge unauthenticated.
        screen(9999, Activity.RESULT_OK, GoogleSignIn.pickAccount("u-link", "link-token", LATER));
        assertEquals("Gpgs.OnSignInAuthToken {\"id_token\":\"link-token\",\"platform\":\"GG\"}\n", UnityHost.messages());
        assertFalse(GpgsUnityActivity.isAuthenticated());
    }

    @Test
    public void authDataAnswersTokenAndState() throws Exception {
        GpgsUnityActivity.authData();
        // authData's screen uses code 10000, and its state carries the DEV environment taken from
        // the config.
        screen(10000, Activity.RESULT_OK, GoogleSignIn.pickAccount("u-data", "data-token", LATER));
        JSONObject data = new JSONObject(UnityHost.await("OnSignInAuthData"));
        assertEquals("data-token", data.getString("id_token"));
        assertEquals("DEV", state(data).getString("environment"));
    }

    @Test
    public void logoutAndRevokeAccessAnswer() throws Exception {
        signIn("u-player", LATER);
        GpgsUnityActivity.logout();
        GpgsUnityActivity.revokeAccess();
        assertEquals("Gpgs.OnSignOut \nGpgs.OnRevokeAccess \n", UnityHost.messages());
        assertFalse(GpgsUnityActivity.isAuthenticated());
    }

    @Test
    public void achievementsReachTheServiceAndReconnectFromTheirScreenSignsOut() throws Exception {
        signIn("u-achiever", LATER);
        GpgsUnityActivity.achievementIncrease("steps", 4);
        GpgsUnityActivity.achievementUnlock("first");
        GpgsUnityActivity.achievementShow();
        // The achievements screen uses code 9003. Returning result 10001 from it signs the account
        // out. The intent it was started with records the 4 steps and the unlock the service
        // received.
        Intent shown = screen(9003, 10001, null);
        assertEquals(4, shown.getIntExtra("steps/steps", 0));
        assertTrue(shown.getBooleanExtra("unlocked/first", false));
        assertEquals("Gpgs.OnSignOut \n", UnityHost.messages());
        assertFalse(GpgsUnityActivity.isAuthenticated());
    }

    @Test
    public void leaderboardsShowTheSubmittedScores() throws Exception {
        signIn("u-scorer", LATER);
        GpgsUnityActivity.leaderboardScore("board", 300);
        GpgsUnityActivity.leaderboardShow("board");
        // Both leaderboard screens use code 9004 and carry the submitted 300 under the board's ID.
        Intent shown = screen(9004, Activity.RESULT_OK, null);
        assertEquals("board", shown.getStringExtra("leaderboardId"));
        assertEquals(300, shown.getLongExtra("board", 0));
        GpgsUnityActivity.leaderboardShowAll();
        assertEquals(300, screen(9004, Activity.RESULT_OK, null).getLongExtra("board", 0));
    }

    @Test
    public void signedOutAchievementsAndLeaderboardsAskForAuthentication() throws Exception {
        GpgsUnityActivity.achievementShow();
        GpgsUnityActivity.leaderboardShow("board");
        GpgsUnityActivity.leaderboardShowAll();
        // With no account signed in, each of the three calls answers NotAuthenticate with platform
        // GG and starts no screen.
        assertEquals("Gpgs.NotAuthenticate GG\nGpgs.NotAuthenticate GG\nGpgs.NotAuthenticate GG\n", UnityHost.messages());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void accountStateFollowsSignIn() throws Exception {
        assertFalse(GpgsUnityActivity.isAuthenticated());
        signIn("u-player", LATER);
        assertTrue(GpgsUnityActivity.isAuthenticated());
        assertFalse(GpgsUnityActivity.isExpired());
        // The account ID is the id given to pickAccount.
        assertEquals("u-player", GpgsUnityActivity.getAccountId());
    }
}

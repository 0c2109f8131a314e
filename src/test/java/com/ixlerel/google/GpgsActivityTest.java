/*
 * Robolectric tests call GpgsActivity's static entry points the way Unity calls them: sign-in,
 * tokens, achievements, leaderboards and saved games. screen() plays each screen the code started
 * by checking its request code and passing a chosen result to the listener. UnityHost then records
 * what reached Unity and what the server received. login posts its payload to the server's
 * /id/tokeninfo, and it answers OnFailure when the server is gone. setUp starts the host, creates
 * the listener, configures with device-g, inits, signs AuthGoogle out and clears the message log,
 * so each test starts signed out.
 */
package com.ixlerel.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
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
public class GpgsActivityTest {

    /**
     * Epoch seconds one hour ahead, so accounts picked with it are not yet expired.
     * accountStateFollowsSignIn passes a time 60 seconds in the past instead.
     */
    private static final long LATER = System.currentTimeMillis() / 1000 + 3600;

    private final GpgsActivity listener = new GpgsActivity();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = UnityHost.start();
        listener.onCreate(null);
        GpgsActivity.configure(UnityHost.config(",\"deviceUniqueIdentifier\":\"device-g\""));
        GpgsActivity.init();
        // AuthGoogle is one shared instance, so an account left signed in by an earlier test is
        // dropped here.
        AuthGoogle.getInstance().logout(() -> { });
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        UnityHost.server.stop();
    }

    /** Plays the screen the code started: checks its request code and hands its result to the listener. */
    private Intent screen(int requestCode, int resultCode, Intent result) {
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        listener.onActivityResult(requestCode, resultCode, result);
        return started.intent;
    }

    private String signIn(String id, long expires) throws Exception {
        GpgsActivity.login();
        // Login's screen must carry code 9002. The picked account's token is "token-" plus its id.
        screen(9002, Activity.RESULT_OK, GoogleSignIn.pickAccount(id, "token-" + id, expires));
        String signIn = UnityHost.await("OnSignIn");
        UnityPlayer.messages.clear();
        return signIn;
    }

    private static JSONObject state(JSONObject data) throws Exception {
        return new JSONObject(new String(Base64.decode(data.getString("state"), Base64.DEFAULT)));
    }

    @Test
    public void initAsksForTheWebClientsTokenWithGamesAndAppFolderScopes() {
        GpgsActivity.idToken();
        Intent signInScreen = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("1001-ixlerel-game.apps.googleusercontent.com", signInScreen.getStringExtra("serverClientId"));
        // After the two games scopes comes a third scope, drive.appdata, in this order.
        assertArrayEquals(new String[] {"https://www.googleapis.com/auth/games_lite", "https://www.googleapis.com/auth/games",
                "https://www.googleapis.com/auth/drive.appdata"}, signInScreen.getStringArrayExtra("scopes"));

        // This ID lacks the apps.googleusercontent.com suffix that the configured one has, and
        // init answers it with the "Invalid server client ID" toast.
        GpgsActivity.serverClientId = "1001-ixlerel-game";
        GpgsActivity.init();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid server client ID"));
    }

    @Test
    public void loginFallsBackFromSilentSignInToTheScreenThenSignsInSilently() throws Exception {
        JSONObject data = new JSONObject(signIn("g-player", LATER));
        assertEquals("token-g-player", data.getString("id_token"));
        assertEquals("GG", state(data).getString("platform"));
        assertEquals("1001", state(data).getString("application_id"));
        // The server receives at /id/tokeninfo the same payload that Unity got.
        assertEquals(data.toString(), UnityHost.awaitRequest("/id/tokeninfo"));
        // After the server's reply the migration reports migrated true and the player reports
        // migrated false.
        assertTrue(new JSONObject(GpgsActivity.getMigration()).getBoolean("migrated"));
        assertFalse(new JSONObject(GpgsActivity.getPlayer()).getBoolean("migrated"));

        GpgsActivity.login();
        // With the account still signed in, a second login opens no screen and answers the same
        // payload.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals(data.toString(), UnityHost.await("OnSignIn"));

        UnityPlayer.messages.clear();
        // Once the server stops, even the silent login fails and answers OnFailure with 0, so this
        // login also waits on the server's reply.
        UnityHost.server.stop();
        GpgsActivity.login();
        assertEquals("0", UnityHost.await("OnFailure"));
    }

    @Test
    public void canceledSignInScreensAnswerFailureAndErrors() throws Exception {
        GpgsActivity.login();
        screen(9002, Activity.RESULT_CANCELED, null);
        // Canceling reports 12501. The token and data errors add ": " and an empty message.
        assertEquals("12501", UnityHost.await("OnFailure"));
        GpgsActivity.idToken();
        screen(9999, Activity.RESULT_CANCELED, null);
        assertEquals("12501: ", UnityHost.await("OnErrorAuthToken"));
        GpgsActivity.authData();
        screen(10000, Activity.RESULT_CANCELED, null);
        assertEquals("12501: ", UnityHost.await("OnErrorAuthData"));
        assertFalse(GpgsActivity.isAuthenticated());
    }

    @Test
    public void idTokenAnswersTheTokenOfThePickedAccount() throws Exception {
        GpgsActivity.idToken();
        screen(9999, Activity.RESULT_OK, GoogleSignIn.pickAccount("g-link", "link-token", LATER));
        // The platform here is GOOGLE, whereas the state of a login payload says GG.
        assertEquals("{\"id_token\":\"link-token\",\"platform\":\"GOOGLE\"}", UnityHost.await("OnSignInAuthToken"));
        assertFalse(GpgsActivity.isAuthenticated());
    }

    @Test
    public void authDataAnswersTokenAndState() throws Exception {
        GpgsActivity.authData();
        screen(10000, Activity.RESULT_OK, GoogleSignIn.pickAccount("g-data", "data-token", LATER));
        JSONObject data = new JSONObject(UnityHost.await("OnSignInAuthData"));
        assertEquals("data-token", data.getString("id_token"));
        assertEquals("DEV", state(data).getString("environment"));
        assertEquals("device-g", state(data).getString("device_unique_identifier"));
    }

    @Test
    public void logoutAndRevokeAccessAnswer() throws Exception {
        signIn("g-player", LATER);
        GpgsActivity.logout();
        // logout answers OnSignOut and leaves the bridge unauthenticated.
        UnityHost.await("OnSignOut");
        assertFalse(GpgsActivity.isAuthenticated());
        GpgsActivity.revokeAccess();
        // revokeAccess still answers OnRevokeAccess after the account has been signed out.
        UnityHost.await("OnRevokeAccess");
    }

    @Test
    public void achievementsReachTheServiceAndReconnectFromTheirScreenSignsOut() throws Exception {
        signIn("g-achiever", LATER);
        GpgsActivity.achievementIncrease("steps", 2);
        // Increments add up: 2 then 3 gives 5 steps on the screen's intent.
        GpgsActivity.achievementIncrease("steps", 3);
        GpgsActivity.achievementUnlock("first");
        GpgsActivity.achievementShow();
        // Returning result 10001 from the achievements screen, which uses code 9003, signs the
        // account out, and this is answered by OnSignOut.
        Intent shown = screen(9003, 10001, null);
        assertEquals(5, shown.getIntExtra("steps/steps", 0));
        assertTrue(shown.getBooleanExtra("unlocked/first", false));
        UnityHost.await("OnSignOut");
        assertFalse(GpgsActivity.isAuthenticated());
    }

    @Test
    public void leaderboardsShowTheSubmittedScores() throws Exception {
        signIn("g-scorer", LATER);
        GpgsActivity.leaderboardScore("board", 120);
        // The board keeps 120 rather than the later 80.
        GpgsActivity.leaderboardScore("board", 80);
        GpgsActivity.leaderboardShow("board");
        Intent shown = screen(9004, Activity.RESULT_OK, null);
        assertEquals("board", shown.getStringExtra("leaderboardId"));
        assertEquals(120, shown.getLongExtra("board", 0));
        GpgsActivity.leaderboardShowAll();
        assertEquals(120, screen(9004, Activity.RESULT_OK, null).getLongExtra("board", 0));
        // Showing either leaderboard screen sends nothing to Unity.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void signedOutAchievementsAndLeaderboardsAskForAuthentication() throws Exception {
        GpgsActivity.achievementShow();
        GpgsActivity.leaderboardShow("board");
        GpgsActivity.leaderboardShowAll();
        assertEquals("LCP.NotAuthenticate GOOGLE\nLCP.NotAuthenticate GOOGLE\nLCP.NotAuthenticate GOOGLE\n", UnityHost.messages());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void savedGamesSaveLoadListAndPick() throws Exception {
        signIn("g-saver", LATER);
        // Android's package manager gives the manifest's icon; Robolectric's is told it here.
        shadowOf(host.getPackageManager()).setApplicationIcon(host.getPackageName(), host.getDrawable(host.getApplicationInfo().icon));
        GpgsActivity.saveSnapshot("slot-g", "level 3");
        // A save must finish before the load, so that the load reads "level 3" back.
        UnityHost.await("OnSnapshotSaveComplete");
        GpgsActivity.loadSnapshot("slot-g");
        assertEquals("level 3", UnityHost.await("OnSnapshotLoadComplete"));
        GpgsActivity.listSnapshot();
        String list = UnityHost.await("OnSnapshotListComplete");
        // The list entry for the slot holds its name, the device name robolectric and a
        // modification date.
        assertTrue(list, list.contains("{\"name\":\"slot-g\",\"deviceName\":\"robolectric\",\"modificationDate\":\""));

        UnityPlayer.messages.clear();
        GpgsActivity.showSavedGamesUI();
        // showSavedGamesUI opens a picker with code 9009, and its intent lists the saved
        // snapshots' metadata.
        IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(9009, picker.requestCode);
        SnapshotMetadata picked = null;
        for (SnapshotMetadata each : picker.intent.<SnapshotMetadata>getParcelableArrayListExtra("snapshots"))
            if (each.getUniqueName().equals("slot-g")) picked = each;
        // Returning the picked metadata under EXTRA_SNAPSHOT_METADATA loads that slot, and the
        // answer matches what loadSnapshot gives.
        listener.onActivityResult(9009, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, picked));
        assertEquals("level 3", UnityHost.await("OnSnapshotLoadComplete"));

        UnityPlayer.messages.clear();
        // With no active network, both calls fail. The save's failure arrives first, then the
        // load's, and there are exactly two messages.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GpgsActivity.saveSnapshot("slot-g", "level 4");
        GpgsActivity.loadSnapshot("slot-g");
        UnityHost.await("OnSnapshotLoadFailed");
        assertEquals(UnityHost.messages(), "OnSnapshotSaveFailed", UnityPlayer.messages.get(0)[1]);
        assertEquals(UnityHost.messages(), 2, UnityPlayer.messages.size());
    }

    @Test
    public void savedGamesOffIgnoresSnapshotCalls() throws Exception {
        signIn("g-saver", LATER);
        // With useSavedgames false, the save, load and list calls all return without sending any
        // message.
        GpgsActivity.useSavedgames = false;
        GpgsActivity.saveSnapshot("slot-off", "data");
        GpgsActivity.loadSnapshot("slot-off");
        GpgsActivity.listSnapshot();
        assertTrue(UnityHost.messages(), UnityPlayer.messages.isEmpty());
    }

    @Test
    public void accountStateFollowsSignIn() throws Exception {
        assertFalse(GpgsActivity.isAuthenticated());
        // An expiry 60 seconds in the past still signs in, but isExpired then reports true.
        signIn("g-expired", System.currentTimeMillis() / 1000 - 60);
        assertTrue(GpgsActivity.isAuthenticated());
        assertTrue(GpgsActivity.isExpired());
        assertEquals("g-expired", GpgsActivity.getAccountId());
    }
}

/*
 * Runs FirebaseUnityActivity's static bridge and its MessagingService on Robolectric. Each test
 * reads back the fields that record what reached Analytics, Crashlytics, Messaging and Remote
 * Config, or the messages Unity got. setUp makes a host activity, sets a fixed ANDROID_ID, and
 * resets the per-process Firebase state that earlier tests changed. It calls onCreate last, so
 * each test starts from a freshly set up bridge.
 */
package com.ixlerel.android.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FirebaseUnityActivity and its MessagingService, as a Unity game that uses this bridge runs them. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseUnityActivityTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        // Set before onCreate, so the bridge reads a known ANDROID_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        // Services are one per process: forget what earlier tests gave them.
        FirebaseMessaging.getInstance().topics.clear();
        FirebaseCrashlytics.getInstance().userId = null;
        FirebaseRemoteConfig.getInstance().settings = null;
        // Runs after the reset, so every test sees onCreate's setup afresh.
        new FirebaseUnityActivity().onCreate(null);
    }

    private FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(activity);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so callers use it only after something has been recorded.
        return list.get(list.size() - 1);
    }

    @Test
    public void onCreateSetsUpFirebase() {
        // onCreate names the app, sets a Crashlytics user id, turns analytics collection on,
        // subscribes to loadcomplete and sets a minimum fetch interval of one hour.
        FirebaseApp app = FirebaseUnityActivity.mFirebaseApp;
        assertEquals("ixlerel-game", app.name);
        assertEquals("1:100100100100:android:0123456789abcdef", app.options.applicationId);
        assertEquals("test-google-api-key", app.options.apiKey);
        assertEquals("a23b34befb8cde5423520a2d3470e58c", FirebaseCrashlytics.getInstance().userId);
        assertTrue(analytics().collectionEnabled);
        assertEquals(Set.of("loadcomplete"), FirebaseMessaging.getInstance().topics);
        assertEquals(3600, FirebaseRemoteConfig.getInstance().settings.minimumFetchIntervalInSeconds);
    }

    @Test
    public void remoteConfigActivateAnswersTheGameObjectAndValuesReadBack() {
        FirebaseRemoteConfig.publish("gems", "40");
        FirebaseRemoteConfig.publish("rate", "0.25");
        FirebaseRemoteConfig.publish("sale", "true");
        FirebaseRemoteConfig.publish("title", "Spring");
        // remoteConfigActivate sends OnRemoteConfigCompleteCallback with empty text to the game
        // object set at that moment; the first message still names Shop after the reset to LCP.
        FirebaseUnityActivity.setGameObject("Shop");
        FirebaseUnityActivity.remoteConfigActivate();
        FirebaseUnityActivity.setGameObject("LCP");
        assertArrayEquals(new String[] {"Shop", "OnRemoteConfigCompleteCallback", ""}, UnityPlayer.messages.get(0));
        assertEquals(40, FirebaseUnityActivity.getRemoteLong("gems"));
        assertEquals(0.25, FirebaseUnityActivity.getRemoteDouble("rate"), 0);
        assertTrue(FirebaseUnityActivity.getRemoteBoolean("sale"));
        assertEquals("Spring", FirebaseUnityActivity.getRemoteString("title"));
        // Unknown keys read back as 0, 0.0, false and the empty string.
        assertEquals(0, FirebaseUnityActivity.getRemoteLong("unknown"));
        assertEquals(0, FirebaseUnityActivity.getRemoteDouble("unknown"), 0);
        assertFalse(FirebaseUnityActivity.getRemoteBoolean("unknown"));
        assertEquals("", FirebaseUnityActivity.getRemoteString("unknown"));
    }

    @Test
    public void logEventSendsOneEventWithTypedKeys() {
        // Values keep their JSON type: 3 as an int, 5000000000 as a long because it exceeds the
        // int range, 1.5 as a double, and true as the string "true".
        FirebaseUnityActivity.logEvent("level_up", "{\"level\":3,\"gold\":5000000000,\"score\":1.5,\"won\":true}");
        // Text that is not JSON logs no event.
        FirebaseUnityActivity.logEvent("broken", "not json");
        assertEquals(1, analytics().events.size());
        assertEquals("level_up", analytics().events.get(0).first);
        Bundle params = analytics().events.get(0).second;
        assertEquals(3, params.get("level"));
        assertEquals(5000000000L, params.get("gold"));
        assertEquals(1.5, params.get("score"));
        assertEquals("true", params.get("won"));
    }

    @Test
    public void logExceptionRecordsTheFramesSkippingAnEmptyOne() {
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().exceptions;
        recorded.clear();
        // The frame with an empty class is dropped, so three frames give a two-element stack
        // trace.
        FirebaseUnityActivity.logException("[{\"class\":\"Shop\",\"method\":\"Buy\",\"file\":\"Shop.cs\",\"line\":42},"
                + "{\"class\":\"\",\"method\":\"Run\",\"file\":\"Job.cs\",\"line\":1},"
                + "{\"class\":\"Game\",\"method\":\"Update\",\"file\":\"Game.cs\",\"line\":7}]");
        assertEquals(1, recorded.size());
        assertArrayEquals(new StackTraceElement[] {new StackTraceElement("Shop", "Buy", "Shop.cs", 42),
                new StackTraceElement("Game", "Update", "Game.cs", 7)}, recorded.get(0).getStackTrace());
        // Frames that don't parse: the parse error is what gets recorded.
        FirebaseUnityActivity.logException("not json");
        assertTrue(last(recorded) instanceof JSONException);
    }

    @Test
    public void logMessageUserIdAndCustomKeysReachCrashlytics() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        FirebaseUnityActivity.logMessage("shop opened");
        FirebaseUnityActivity.setCrashlyticsUserId("player-7");
        FirebaseUnityActivity.setCustomKeyBool("vip", true);
        FirebaseUnityActivity.setCustomKeyDouble("rate", 0.5);
        FirebaseUnityActivity.setCustomKeyFloat("speed", 1.5f);
        FirebaseUnityActivity.setCustomKeyInt("level", 3);
        FirebaseUnityActivity.setCustomKeyLong("gold", 5000000000L);
        FirebaseUnityActivity.setCustomKeyString("hero", "ann");
        assertEquals("shop opened", last(crashlytics.logs));
        assertEquals("player-7", crashlytics.userId);
        // Each setter keeps its value's type in customKeys, for example the float 1.5f and the
        // long 5000000000.
        assertEquals(Map.of("vip", true, "rate", 0.5, "speed", 1.5f, "level", 3, "gold", 5000000000L, "hero", "ann"),
                crashlytics.customKeys);
    }

    @Test
    public void userIdAndPropertiesReachAnalytics() {
        FirebaseUnityActivity.setUserId("player-7");
        FirebaseUnityActivity.setUserProperty("tier", "gold");
        // A null value or a null name leaves the earlier property unchanged.
        FirebaseUnityActivity.setUserProperty("tier", null);
        FirebaseUnityActivity.setUserProperty(null, "silver");
        assertEquals("player-7", analytics().userId);
        assertEquals(Map.of("tier", "gold"), analytics().userProperties);
    }

    @Test
    public void subscribeToTopicFallsBackToTest() {
        // An empty topic subscribes to test instead.
        FirebaseUnityActivity.subscribeToTopic("");
        FirebaseUnityActivity.subscribeToTopic("news");
        assertEquals(Set.of("loadcomplete", "test", "news"), FirebaseMessaging.getInstance().topics);
    }

    @Test
    public void instanceIdTokenIsTheInstallsToken() {
        // instanceIdToken returns the same token that FirebaseInstanceId gives.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), FirebaseUnityActivity.instanceIdToken());
    }

    @Test
    public void messageWithConfigStateMarksConfigStale() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // The manifest must register MessagingService for the messaging event action, or the
        // service would receive no messages.
        assertTrue(activity.getPackageManager().queryIntentServices(event, 0).stream()
                .anyMatch(found -> found.serviceInfo.name.equals(MessagingService.class.getName())));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // Data without CONFIG_STATE leaves the stale flag unset.
        service.onMessageReceived(message("gems", "40"));
        assertFalse(preferences.contains("CONFIG_STALE"));
        // The app may run in the background, with no Unity activity.
        UnityPlayer.currentActivity = null;
        // A CONFIG_STATE key sets CONFIG_STALE to true in the default preferences, even with no
        // Unity activity.
        service.onMessageReceived(message("CONFIG_STATE", "changed"));
        assertTrue(preferences.getBoolean("CONFIG_STALE", false));
    }

    private static RemoteMessage message(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        // Builds the RemoteMessage straight from a data bundle holding one key.
        return new RemoteMessage(data);
    }
}

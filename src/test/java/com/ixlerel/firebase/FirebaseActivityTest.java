/*
 * Robolectric tests run FirebaseActivity's onCreate and static entry points, and
 * MessagingService's message handling, against Firebase service objects that live once per
 * process. setUp builds a plain activity, makes it UnityPlayer's current activity, fixes
 * ANDROID_ID, resets the shared services, publishes three remote config values and then creates a
 * FirebaseActivity. Each test calls the bridge and reads what the services recorded. Because the
 * services are shared, the reset has to happen before onCreate so that each test sees only this
 * setup.
 */
package com.ixlerel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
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

import io.fabric.sdk.android.Fabric;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FirebaseActivity and its MessagingService, as a Unity game that uses this bridge runs them. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseActivityTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge reaches the app through UnityPlayer's current activity, so this is set before
        // onCreate.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        // Services are one per process: forget what earlier tests gave them.
        FirebaseMessaging.getInstance().topics.clear();
        FirebaseCrashlytics.getInstance().userId = null;
        FirebaseRemoteConfig.getInstance().settings = null;
        Fabric.with(activity);
        // WELCOME_MESSAGE_KEY feeds the toast that onCreate shows. coins and tip feed the config
        // and display tests.
        FirebaseRemoteConfig.publish("WELCOME_MESSAGE_KEY", "yes");
        FirebaseRemoteConfig.publish("coins", "12");
        FirebaseRemoteConfig.publish("tip", "on");
        // onCreate runs last so it sees the reset services and the published values.
        new FirebaseActivity().onCreate(null);
    }

    private FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(activity);
    }

    @Test
    public void onCreateSetsUpFirebaseAndToastsTheWelcome() {
        FirebaseApp app = FirebaseActivity.mFirebaseApp;
        assertEquals("ixlerel-game", app.name);
        assertEquals("1:100100100100:android:0123456789abcdef", app.options.applicationId);
        assertEquals("test-google-api-key", app.options.apiKey);
        assertEquals("a23b34befb8cde5423520a2d3470e58c", FirebaseCrashlytics.getInstance().userId);
        assertTrue(analytics().collectionEnabled);
        // onCreate subscribes to exactly one topic, loadcomplete.
        assertEquals(Set.of("loadcomplete"), FirebaseMessaging.getInstance().topics);
        // Remote config may fetch at most once every 3600 seconds, which is one hour.
        assertEquals(3600, FirebaseRemoteConfig.getInstance().settings.minimumFetchIntervalInSeconds);
        assertEquals("yes", ShadowToast.getTextOfLatestToast());
        // Created again (the activity comes back): the app name is taken, the app is kept.
        new FirebaseActivity().onCreate(null);
        assertSame(app, FirebaseActivity.mFirebaseApp);
    }

    @Test
    public void getConfigValueReadsThePublishedValue() {
        assertEquals("12", FirebaseActivity.getConfigValue("coins"));
        // A key that was never published reads as an empty string, not null.
        assertEquals("", FirebaseActivity.getConfigValue("never-published"));
    }

    @Test
    public void displayMessageToastsOnlyATrueValue() {
        int shown = ShadowToast.shownToastCount();
        FirebaseActivity.displayMessage("coins");
        FirebaseActivity.displayMessage("");
        // coins holds 12 and the empty key holds nothing, so neither counts as true and no toast
        // is added.
        assertEquals(shown, ShadowToast.shownToastCount());
        FirebaseActivity.displayMessage("tip");
        // tip holds on, which is toasted, so on counts as true here.
        assertEquals("on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logEventSendsOneEventWithTypedKeys() {
        FirebaseActivity.logEvent("level_up", "{\"level\":3,\"gold\":5000000000,\"score\":1.5,\"hero\":\"ann\",\"won\":true}");
        // Text that is not JSON sends no event, so the event count stays at one.
        FirebaseActivity.logEvent("broken", "not json");
        assertEquals(1, analytics().events.size());
        assertEquals("level_up", analytics().events.get(0).first);
        Bundle params = analytics().events.get(0).second;
        // 3 stays an int. 5000000000 is above 2,147,483,647, so it arrives as a long. 1.5 arrives
        // as a double, and the boolean arrives as the string true.
        assertEquals(3, params.get("level"));
        assertEquals(5000000000L, params.get("gold"));
        assertEquals(1.5, params.get("score"));
        assertEquals("ann", params.get("hero"));
        assertEquals("true", params.get("won"));
    }

    @Test
    public void userIdAndPropertiesReachAnalytics() {
        FirebaseActivity.setUserId("player-7");
        FirebaseActivity.setUserProperty("tier", "gold");
        FirebaseActivity.setUserProperty("tier", null);
        FirebaseActivity.setUserProperty(null, "silver");
        assertEquals("player-7", analytics().userId);
        // A null value or a null name changes nothing: tier keeps gold and no other property
        // appears.
        assertEquals(Map.of("tier", "gold"), analytics().userProperties);
    }

    @Test
    public void subscribeToTopicFallsBackToTest() {
        // An empty topic subscribes to test instead, alongside loadcomplete from onCreate.
        FirebaseActivity.subscribeToTopic("");
        FirebaseActivity.subscribeToTopic("news");
        assertEquals(Set.of("loadcomplete", "test", "news"), FirebaseMessaging.getInstance().topics);
    }

    @Test
    public void instanceIdTokenIsTheInstallsToken() {
        // The bridge's token must equal the one FirebaseInstanceId gives directly.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), FirebaseActivity.instanceIdToken());
        assertNotNull(FirebaseActivity.instanceIdToken());
    }

    @Test
    public void crashThrows() {
        // The exception thrown must be exactly RuntimeException, not a subclass of it.
        assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, FirebaseActivity::crash).getClass());
    }

    @Test
    public void messageWithConfigStateMarksConfigStale() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // The manifest must register MessagingService for the messaging event intent in this
        // package.
        assertTrue(activity.getPackageManager().queryIntentServices(event, 0).stream()
                .anyMatch(found -> found.serviceInfo.name.equals(MessagingService.class.getName())));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(message("coins", "12"));
        // A message without the CONFIG_STATE key leaves the preference unset.
        assertFalse(preferences.contains("CONFIG_STALE"));
        // The app may run in the background, with no Unity activity.
        UnityPlayer.currentActivity = null;
        service.onMessageReceived(message("CONFIG_STATE", "changed"));
        // A CONFIG_STATE message sets CONFIG_STALE to true in the default preferences, even with
        // no current Unity activity.
        assertTrue(preferences.getBoolean("CONFIG_STALE", false));
    }

    private static RemoteMessage message(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        return new RemoteMessage(data);
    }
}

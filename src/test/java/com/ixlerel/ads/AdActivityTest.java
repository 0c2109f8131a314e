/*
 * Drives the ads module the way the Unity host does. Each test creates AdActivity as the lifecycle
 * listener, calls onCreate, then calls the static init, load and show entry points. It then
 * compares the Unity messages recorded so far, in order and joined by "|". Each test starts a
 * fresh host and game server and clears the advertising id. The tests assert right after each
 * call, so in these runs the ad events reach Unity before the calls return; a show straight after
 * a load sends opened, started, completed, rewarded and closed together.
 */
package com.ixlerel.ads;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixlerel.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The ads module as Unity drives it: AdActivity's listener, then its static entry points. */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    /**
     * The messages from one full play of the rewarded ad, with the reward as JSON text built by
     * AdMob's onRewarded.
     */
    private static final String PLAYED = "OnRewardedVideoAdOpened|OnRewardedVideoStarted|OnRewardedVideoCompleted"
            + "|OnRewarded {\"type\":\"ca-app-pub-3940256099942544/5224354917\",\"amount\":1}|OnRewardedVideoAdClosed";

    private Activity activity;
    private AdActivity listener;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        AdActivity.advertisingId = null; // as in a new process
        listener = new AdActivity();
    }

    @After
    public void tearDown() {
        UnityHost.server.stop();
    }

    /** Unity's messages so far, "Method text" each, joined by "|". */
    private static String sent() {
        List<String> sent = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            // Each entry is the method name alone when the text is empty, otherwise the method, a
            // space and the text.
            for (String[] message : UnityPlayer.messages)
                sent.add(message[1] + (message[2].isEmpty() ? "" : " " + message[2]));
        }
        return String.join("|", sent);
    }

    /** Waits until the advertising id fetches that onCreate started on AsyncTask's serial executor are done. */
    private static void awaitAdvertisingId() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this countdown runs only after every task
        // queued before it has finished.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, SECONDS));
    }

    @Test
    public void rewardedVideoLoadAndShow() {
        listener.onCreate(null);
        AdActivity.init();
        AdActivity.rewardedVideoLoad();
        AdActivity.rewardedVideoShow();
        assertEquals("OnRewardedVideoAdLoaded|" + PLAYED, sent());
    }

    @Test
    public void rewardedVideoAdShowsTheLoadedAd() {
        listener.onCreate(null);
        AdActivity.init();
        AdActivity.rewardedVideoLoad();
        UnityPlayer.messages.clear();
        AdActivity.rewardedVideoAd();
        assertEquals(PLAYED, sent());
    }

    @Test
    public void rewardedVideoAdBeforeAnyLoadStartsOneAndSendsNine() {
        listener.onCreate(null);
        AdActivity.init();
        // With nothing loaded, rewardedVideoAd starts a load, which reports loaded, and also sends
        // failed-to-load with code 9; the next call then plays the ad.
        AdActivity.rewardedVideoAd();
        assertEquals("OnRewardedVideoAdLoaded|OnRewardedVideoAdFailedToLoad 9", sent());
        UnityPlayer.messages.clear();
        AdActivity.rewardedVideoAd();
        assertEquals(PLAYED, sent());
    }

    @Test
    public void interstitialLoadAndShow() {
        listener.onCreate(null);
        AdActivity.init();
        AdActivity.interstitialLoad();
        AdActivity.interstitialShow();
        // The second show sends nothing, because the first one already used the loaded
        // interstitial.
        AdActivity.interstitialShow();
        assertEquals("OnInterstitialAdLoaded|OnInterstitialAdOpened|OnInterstitialAdClosed", sent());
    }

    @Test
    public void loadsWithEmptyUnitIdsFail() {
        listener.onCreate(null);
        AdActivity.adUnitId = ""; // as when the game has no such string
        AdActivity.interstitialUnitId = "";
        AdActivity.init();
        AdActivity.rewardedVideoLoad();
        AdActivity.interstitialLoad();
        // The shows after the failed loads send nothing, so only the two failures appear.
        AdActivity.rewardedVideoShow();
        AdActivity.interstitialShow();
        assertEquals("OnRewardedVideoAdFailedToLoad 1|OnInterstitialAdFailedToLoad 1", sent());
    }

    @Test
    public void getAdvertisingIdIsEmptyUntilKnownAndWhenTrackingIsLimited() throws Exception {
        // Empty before any onCreate has fetched the id.
        assertEquals("", AdActivity.getAdvertisingId());
        AdvertisingIdClient.setLimitAdTracking(activity, true);
        listener.onCreate(null);
        awaitAdvertisingId();
        assertEquals("", AdActivity.getAdvertisingId());

        AdvertisingIdClient.setLimitAdTracking(activity, false);
        listener.onCreate(null);
        awaitAdvertisingId();
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertTrue(id.length() > 0);
        assertEquals(id, AdActivity.getAdvertisingId());

        // Limiting tracking again clears an id that was known before.
        AdvertisingIdClient.setLimitAdTracking(activity, true);
        listener.onCreate(null);
        awaitAdvertisingId();
        assertEquals("", AdActivity.getAdvertisingId());
    }

    @Test
    public void lifecyclePausesResumesAndDestroysTheRewardedAd() {
        listener.onCreate(null);
        AdActivity.init();
        AdActivity.rewardedVideoLoad();
        // While paused, the show sends nothing; onResume then lets the whole play through.
        listener.onPause();
        AdActivity.rewardedVideoShow();
        assertEquals("OnRewardedVideoAdLoaded", sent());
        listener.onResume();
        assertEquals("OnRewardedVideoAdLoaded|" + PLAYED, sent());

        AdActivity.rewardedVideoLoad();
        // After onDestroy the loaded ad is gone, so rewardedVideoAd reports code 9 with no loaded
        // event first.
        listener.onDestroy();
        UnityPlayer.messages.clear();
        AdActivity.rewardedVideoAd();
        assertEquals("OnRewardedVideoAdFailedToLoad 9", sent());
    }
}

/*
 * Bridges a Unity game to an AdMob wrapper. onCreate caches the Unity activity and reads ad unit
 * ids from string resources into static fields, then fetches the advertising id in the background.
 * Static methods called from the game read those fields and forward to the AdMob singleton. init
 * wires two callback objects that relay each ad event to the Unity object "LCP" through
 * UnitySendMessage. Lifecycle overrides pass resume, pause and destroy on to that singleton on the
 * UI thread, and onCreate has to run before init or rewardedVideoAd, since both read fields it
 * sets.
 */
package com.ixlerel.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixlerel.UnityActivityListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class AdActivity extends UnityActivityListener {
    public static String TAG = "LCP_ADS";
    /**
     * Set in onCreate and used to post work to the UI thread; it is static so that the static
     * entry points called from Unity can reach it.
     */
    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public static String packageName;
    /**
     * Written by the background task in onCreate, so it stays null until that lookup finishes.
     */
    public static String advertisingId;

    /**
     * Ad configuration read from string resources in onCreate; each is empty when its resource is
     * missing and is passed unchanged to AdMob in init.
     */
    public static String admobAppId;
    public static String adUnitId;
    public static String interstitialUnitId;
    public static String testDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The activity comes from Unity's static currentActivity rather than from this listener,
        // so a null value here makes the next line throw.
        activity = UnityPlayer.currentActivity;
        // The application context is kept for the advertising id lookup and for the pause and
        // destroy calls below.
        context = activity.getApplicationContext();
        resources = activity.getResources();
        packageName = activity.getPackageName();

        // admob
        // getIdentifier returns 0 when a resource name is absent, so each id below falls back to
        // an empty string rather than throwing.
        int id = 0;

        id = resources.getIdentifier("admob_app_id", "string", packageName);
        admobAppId = (0 == id) ? "" : resources.getString(id);
        Log.d(TAG, "admob_app_id " + admobAppId);

        id = resources.getIdentifier("admob_ad_unit_id", "string", packageName);
        adUnitId = (0 == id) ? "" : resources.getString(id);
        Log.d(TAG, "admob_ad_unit_id " + adUnitId);

        id = resources.getIdentifier("admob_interstitial_unit_id", "string", packageName);
        interstitialUnitId = (0 == id) ? "" : resources.getString(id);
        Log.d(TAG, "admob_interstitial_unit_id " + interstitialUnitId);

        id = resources.getIdentifier("test_device", "string", packageName);
        testDevice = (0 == id) ? "" : resources.getString(id);
        Log.d(TAG, "test_device " + testDevice);

        // google advertising id
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // getAdvertisingIdInfo blocks on Google Play services and must not run on the main
                // thread, so the lookup runs on an AsyncTask executor thread; getAdvertisingId
                // called meanwhile returns an empty string.
                try {
                    // advertising
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // If the user has limited ad tracking, the ID is not stored and advertisingId
                    // is set back to null, dropping an ID stored by an earlier onCreate.
                    advertisingId = info.isLimitAdTrackingEnabled() ? null : info.getId();
                    Log.d(TAG, "advertisingId " + advertisingId);

                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    // A failed lookup is only logged, leaving advertisingId at whatever value it
                    // held before.
                    Log.d(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The resume is skipped while the static activity is unset, and otherwise posted to the UI
        // thread.
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdMob.getInstance().resume();
                }
            });
        }
    }

    /**
     * Builds the two event relays and hands them with the cached ids to the AdMob singleton; it
     * reads fields set in onCreate, so a call made before onCreate passes null ids.
     */
    public static void init() {
        Log.d(TAG, "AdMob init");
        Log.d(TAG, "admobAppId " + admobAppId);
        Log.d(TAG, "adUnitId " + adUnitId);
        Log.d(TAG, "interstitialUnitId " + interstitialUnitId);

        // Each rewarded event becomes a method call on the Unity GameObject "LCP"; events without
        // data send an empty string because UnitySendMessage always takes one string argument.
        AdCallback adCallback = new AdCallback() {
            @Override
            public void onFailedToLoad(String errorCode) {
                Log.d(TAG, "AdMob onFailedToLoad");
                // The error code string from the wrapper reaches Unity unchanged.
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdFailedToLoad", errorCode);
            }

            @Override
            public void onLoaded() {
                Log.d(TAG, "AdMob onLoaded");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdLoaded", "");
            }

            @Override
            public void onOpened() {
                Log.d(TAG, "AdMob onOpened");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdOpened", "");
            }

            @Override
            public void onStarted() {
                Log.d(TAG, "AdMob onStarted");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoStarted", "");
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "AdMob onCompleted");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoCompleted", "");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "AdMob onClosed");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdClosed", "");
            }

            @Override
            public void onRewarded(String reward) {
                Log.d(TAG, "AdMob onRewarded " + reward);
                UnityPlayer.UnitySendMessage("LCP", "OnRewarded", reward);
            }

            // Leaving the application is only logged for rewarded ads, while the interstitial
            // relay below forwards it to Unity.
            @Override
            public void onLeftApplication() {
                Log.d(TAG, "AdMob onLeftApplication");
            }
        };

        // Same relay for interstitial events, using the OnInterstitial method names on "LCP".
        InterstitialCallback interstitialCallback = new InterstitialCallback() {
            @Override
            public void onFailedToLoad(String errorCode) {
                Log.d(TAG, "AdMob OnInterstitialAdFailedToLoad");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdFailedToLoad", errorCode);
            }

            @Override
            public void onLoaded() {
                Log.d(TAG, "AdMob OnInterstitialAdLoaded");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdLoaded", "");
            }

            @Override
            public void onOpened() {
                Log.d(TAG, "AdMob OnInterstitialAdOpened");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdOpened", "");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "AdMob OnInterstitialAdClosed");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdClosed", "");
            }

            @Override
            public void onLeftApplication() {
                Log.d(TAG, "AdMob OnInterstitialAdLeftApplication");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdLeftApplication", "");
            }
        };

        // The singleton receives the resource values as read, empty strings included.
        AdMob.getInstance().init(admobAppId, adUnitId, interstitialUnitId, testDevice, adCallback, interstitialCallback);
    }

    /**
     * On the UI thread, this shows the rewarded ad if one is loaded. Otherwise it starts a load
     * with the cached unit id and test device and at once reports OnRewardedVideoAdFailedToLoad
     * with code 9, without waiting for that load's own result.
     */
    public static void rewardedVideoAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AdMob.getInstance().ad.isLoaded()) {
                    AdMob.getInstance().ad.show();
                } else {
                    // testDevice is passed as read in onCreate, which may be the empty string.
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice(testDevice).build();
                    AdMob.getInstance().ad.loadAd(adUnitId, adRequest);

                    Log.d(TAG, "onRewardedVideoAdFailedToLoad " + 9);
                    UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdFailedToLoad", String.valueOf(9));
                }
            }
        });
    }

    /**
     * These four methods forward straight to the AdMob singleton on the calling thread, unlike
     * rewardedVideoAd, which posts its work to the UI thread.
     */
    public static void rewardedVideoShow() {
        AdMob.getInstance().rewardedVideoShow();
    }

    public static void rewardedVideoLoad() {
        AdMob.getInstance().rewardedVideoLoad();
    }

    public static void interstitialShow() {
        AdMob.getInstance().interstitialShow();
    }

    public static void interstitialLoad() {
        AdMob.getInstance().interstitialLoad();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The pause is posted to the UI thread and skipped while the singleton holds no ad object.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != AdMob.getInstance().ad) {
                    AdMob.getInstance().ad.pause(context);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Destroy likewise runs on the UI thread after super.onDestroy, and only when the ad
        // object exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != AdMob.getInstance().ad) {
                    AdMob.getInstance().ad.destroy(context);
                }
            }
        });
    }

    public static String getAdvertisingId() {
        // Maps null to an empty string, so callers get a string while the id is unfetched, limited
        // or failed to load.
        return (null == advertisingId) ? "" : advertisingId;
    }
}

/*
 * Wraps one rewarded video ad and one interstitial ad in a process-wide singleton. A caller gets
 * the instance, calls init once with the app id, both unit ids, a device id for requests and the
 * two callbacks, then calls the load and show methods. Those methods run their SDK calls through
 * runOnUiThread of AdActivity.activity. init keeps the rewarded unit id and the device id in
 * fields because every later request is built from them, while the interstitial takes its unit id
 * once. Each SDK listener passes its event straight to the matching callback method.
 */
package com.ixlerel.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.JsonObject;

/**
 * The game's rewarded video ad and interstitial ad on Google Mobile Ads, for the activity that
 * AdActivity holds. Every event of either ad goes on to the AdCallback or InterstitialCallback
 * given to init, error codes as text.
 */
public class AdMob {
    private static final String TAG = "LCP_ADS";
    /**
     * Created lazily by getInstance and then shared by every caller in the process.
     */
    private static AdMob instance;

    /**
     * Null until init runs; resume checks for that, but the load and show methods expect init to
     * have run first.
     */
    public RewardedVideoAd ad;
    private InterstitialAd interstitialAd;
    /**
     * Kept for every rewarded load, because the rewarded ad is given its unit id on each loadAd
     * call rather than once.
     */
    private String adUnitId;
    /**
     * Added to every AdRequest that request builds.
     */
    private String testDevice;

    /**
     * synchronized so that two threads calling it first cannot each create an instance.
     */
    public static synchronized AdMob getInstance() {
        if (null == instance) {
            instance = new AdMob();
        }
        return instance;
    }

    public void init(String appId, String adUnitId, String interstitialUnitId, String testDevice,
                     final AdCallback adCallback, final InterstitialCallback interstitialCallback) {
        this.adUnitId = adUnitId;
        this.testDevice = testDevice;
        // The SDK is set up with the app id before either ad is created; AdActivity.context and
        // AdActivity.activity must already be set when init runs.
        MobileAds.initialize(AdActivity.context, appId);

        ad = MobileAds.getRewardedVideoAdInstance(AdActivity.activity);
        ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                adCallback.onLoaded();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                adCallback.onOpened();
            }

            @Override
            public void onRewardedVideoStarted() {
                adCallback.onStarted();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                adCallback.onClosed();
            }

            @Override
            public void onRewarded(RewardItem item) {
                // The reward becomes JSON text; for example, type "coins" with amount 5 gives
                // {"type":"coins","amount":5}.
                JsonObject reward = new JsonObject();
                reward.addProperty("type", item.getType());
                reward.addProperty("amount", item.getAmount());
                adCallback.onRewarded(reward.toString());
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                adCallback.onLeftApplication();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // The error code goes out as decimal text, so 3 becomes "3".
                adCallback.onFailedToLoad(String.valueOf(errorCode));
            }

            @Override
            public void onRewardedVideoCompleted() {
                adCallback.onCompleted();
            }
        });

        // The interstitial is given its unit id once here, so each later load only needs a
        // request.
        interstitialAd = new InterstitialAd(AdActivity.activity);
        interstitialAd.setAdUnitId(interstitialUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialCallback.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                interstitialCallback.onFailedToLoad(String.valueOf(errorCode));
            }

            @Override
            public void onAdOpened() {
                interstitialCallback.onOpened();
            }

            @Override
            public void onAdClosed() {
                interstitialCallback.onClosed();
            }

            @Override
            public void onAdLeftApplication() {
                interstitialCallback.onLeftApplication();
            }
        });
    }

    /** Called from AdActivity.onResume, which can come before init. */
    public void resume() {
        if (null != ad) {
            ad.resume(AdActivity.context);
        }
    }

    public void rewardedVideoLoad() {
        // runOnUiThread runs the load at once when the caller is on the UI thread and posts it
        // there from any other thread.
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.loadAd(adUnitId, request());
            }
        });
    }

    public void rewardedVideoShow() {
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a loaded ad is shown; otherwise the method only logs and no callback fires.
                if (ad.isLoaded()) {
                    ad.show();
                } else {
                    Log.d(TAG, "rewarded video not loaded yet");
                }
            }
        });
    }

    public void interstitialLoad() {
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd(request());
            }
        });
    }

    public void interstitialShow() {
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d(TAG, "interstitial not loaded yet");
                }
            }
        });
    }

    /**
     * Builds a fresh request for each load, carrying the device id that init stored.
     */
    private AdRequest request() {
        return new AdRequest.Builder().addTestDevice(testDevice).build();
    }
}

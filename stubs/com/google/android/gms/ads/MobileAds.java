/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds, which serves no ads here:
 * initialize only logs the app id, and each rewarded video ad it hands out is a new stand-in
 * RewardedVideoAd.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.d("MobileAds", "initialized for " + applicationCode);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad on each call; the SDK hands out one shared instance.
        return new RewardedVideoAd();
    }
}

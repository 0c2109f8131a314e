/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd. A load answers at
 * once: loaded for a unit id, failed with code 1 (invalid request) for an empty one. Showing a
 * loaded ad opens and closes it, after which it is no longer loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // An unset unit id reports failure here; Google Mobile Ads throws IllegalStateException
        // instead.
        loaded = adUnitId != null && !adUnitId.isEmpty();
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}

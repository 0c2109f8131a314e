/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd. A load
 * answers at once: loaded for a unit id, failed with code 1 (invalid request) for an empty one.
 * Showing a loaded ad plays it through (opened, started, completed, rewarded, closed), rewarding
 * an amount of 1 whose type is the unit id, after which it is no longer loaded. A paused ad
 * holds its events back until it is resumed; a destroyed one drops them and loads no more.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

public class RewardedVideoAd {

    private final List<Runnable> held = new ArrayList<>();
    private RewardedVideoAdListener listener;
    private String loadedUnitId;
    private boolean paused;
    private boolean destroyed;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (destroyed) return;
        if (adUnitId == null || adUnitId.isEmpty()) {
            send(() -> listener.onRewardedVideoAdFailedToLoad(1));
            return;
        }
        loadedUnitId = adUnitId;
        send(() -> listener.onRewardedVideoAdLoaded());
    }

    public boolean isLoaded() {
        return loadedUnitId != null;
    }

    public void show() {
        if (loadedUnitId == null) return;
        RewardItem reward = new RewardItem(loadedUnitId, 1);
        loadedUnitId = null;
        send(() -> listener.onRewardedVideoAdOpened());
        send(() -> listener.onRewardedVideoStarted());
        send(() -> listener.onRewardedVideoCompleted());
        send(() -> listener.onRewarded(reward));
        send(() -> listener.onRewardedVideoAdClosed());
    }

    public void pause(Context context) {
        paused = true;
    }

    public void resume(Context context) {
        paused = false;
        List<Runnable> events = new ArrayList<>(held);
        held.clear();
        for (Runnable event : events) event.run();
    }

    public void destroy(Context context) {
        destroyed = true;
        loadedUnitId = null;
        held.clear();
    }

    private void send(Runnable event) {
        if (paused) {
            held.add(event);
        } else {
            event.run();
        }
    }
}

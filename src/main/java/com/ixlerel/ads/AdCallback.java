/*
 * Declares the rewarded ad events a listener receives, from load result to reward.
 */
package com.ixlerel.ads;

public interface AdCallback {
    void onFailedToLoad(String errorCode);
    void onLoaded();
    void onOpened();
    void onStarted();
    void onCompleted();
    void onClosed();
    void onRewarded(String item);
    void onLeftApplication();
}

/*
 * Declares interstitial ad events: load result, open, close, leaving the app.
 */
package com.ixlerel.ads;

public interface InterstitialCallback {
    void onFailedToLoad(String errorCode);
    void onLoaded();
    void onOpened();
    void onClosed();
    void onLeftApplication();
}

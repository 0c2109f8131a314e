/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest. Test devices only tell
 * Google's servers to serve test ads; the stand-ins serve none, so a request keeps nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

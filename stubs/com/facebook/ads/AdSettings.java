/*
 * Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdSettings; the ad service
 * isn't rebuilt, so the data processing options it is given have nothing to steer here.
 */
package com.facebook.ads;

public class AdSettings {

    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}

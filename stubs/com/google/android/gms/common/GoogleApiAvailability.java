/*
 * Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability
 * (play-services-base): Play services are taken as present and up to date on this device.
 */
package com.google.android.gms.common;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return Tasks.forResult(null);
    }
}

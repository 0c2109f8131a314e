/*
 * Stand-in for Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient. The
 * advertising id is one random id per install, kept in the app's shared preferences with the
 * user's choice to limit ad tracking, which setLimitAdTracking (a test's call, as the user's
 * setting) changes.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
    }

    /**
     * There is no main-thread check here; Play services throws IllegalStateException when this is
     * called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences settings = settings(context);
        String id = settings.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.edit().putString("id", id).commit();
        }
        return new Info(id, settings.getBoolean("limit_ad_tracking", false));
    }

    public static void setLimitAdTracking(Context context, boolean limit) {
        settings(context).edit().putBoolean("limit_ad_tracking", limit).commit();
    }

    public static final class Info {

        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}

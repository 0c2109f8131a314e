/*
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics kit. getInstance gives the kit started
 * with Fabric.with (IllegalStateException before that); crash() throws a RuntimeException, as it
 * is meant to.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit == null) throw new IllegalStateException("Crashlytics was not started with Fabric");
        return kit;
    }

    public void crash() {
        throw new RuntimeException("Crashlytics test crash");
    }

    public static class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}

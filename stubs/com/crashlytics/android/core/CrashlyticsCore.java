/*
 * Stand-in for Fabric's com.crashlytics.android.core.CrashlyticsCore: the core of the Crashlytics
 * kit, holding the listener it was built with.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private final CrashlyticsListener listener;

    /**
     * Never calls the listener, unlike the real core.
     */
    private CrashlyticsCore(CrashlyticsListener listener) {
        this.listener = listener;
    }

    public static class Builder {

        private CrashlyticsListener listener;

        public Builder listener(CrashlyticsListener listener) {
            this.listener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(listener);
        }
    }
}

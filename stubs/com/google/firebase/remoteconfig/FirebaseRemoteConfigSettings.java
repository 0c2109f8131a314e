/*
 * Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings: the
 * minimum fetch interval (12 hours unless set), kept for tests to read.
 */
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    public final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static final class Builder {

        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}

/*
 * Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig. The console is
 * played by a test's call to publish(key, value). fetch takes the published values, activate makes
 * the fetched ones the answers (true when there was a fetch to activate), and keys not active give
 * "", false and 0. The settings are kept for tests to read; the fetch interval isn't enforced, so
 * a test's publish is fetched at the next fetch.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, String> published = new HashMap<>();

    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    public FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** The console: a test publishes a value. */
    public static void publish(String key, String value) {
        synchronized (published) {
            published.put(key, value);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch() {
        synchronized (published) {
            fetched = new HashMap<>(published);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        boolean activated = fetched != null;
        if (activated) active = fetched;
        fetched = null;
        return Tasks.forResult(activated);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        fetch();
        return activate();
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(active.get(key));
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public long getLong(String key) {
        return getValue(key).asLong();
    }
}

/*
 * Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics. It keeps what it is
 * given (user id, log lines, recorded exceptions, custom keys with their types) for tests to read.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public String userId;
    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public final Map<String, Object> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, double value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, float value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, long value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}

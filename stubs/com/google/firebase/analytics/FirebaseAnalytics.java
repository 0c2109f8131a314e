/*
 * Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics, one per application.
 * It keeps what it is given (collection switch, user id, user properties, events in order) for
 * tests to read; the app instance id is the install's id.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {

    private static final Map<Context, FirebaseAnalytics> instances = new WeakHashMap<>();

    public boolean collectionEnabled;
    public String userId;
    public final Map<String, String> userProperties = new HashMap<>();
    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        synchronized (instances) {
            FirebaseAnalytics analytics = instances.get(context.getApplicationContext());
            if (analytics == null) {
                analytics = new FirebaseAnalytics();
                instances.put(context.getApplicationContext(), analytics);
            }
            return analytics;
        }
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(FirebaseInstanceId.getInstance().getId());
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params));
    }
}

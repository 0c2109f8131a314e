/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging. A topic name of 1 to
 * 900 of the characters Firebase allows is subscribed at once and kept in topics for tests to
 * read; any other name gives a failed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}"))
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        topics.add(topic);
        return Tasks.forResult(null);
    }
}

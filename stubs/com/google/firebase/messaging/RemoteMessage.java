/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage. A test makes one from a
 * Bundle, as Firebase does from the message it receives; getData gives its string entries.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet())
            if (bundle.get(key) instanceof String) data.put(key, bundle.getString(key));
    }

    public Map<String, String> getData() {
        return data;
    }
}

/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager: keeps one callback per request
 * code (LoginManager registers the login's) and hands each activity result that the host passes
 * to onActivityResult to the callback of its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void register(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) return false;
        callback.onActivityResult(resultCode, data);
        return true;
    }
}

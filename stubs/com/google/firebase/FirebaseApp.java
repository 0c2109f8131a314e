/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp, which needs Play services.
 * initializeApp registers an app under a name and refuses a name already used in the same
 * application (each Robolectric test runs a new application, as a new process would). Tests read
 * the app's name and options.
 */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {

    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    public final String name;
    public final FirebaseOptions options;
    private final Context context;

    private FirebaseApp(Context context, FirebaseOptions options, String name) {
        this.context = context;
        this.options = options;
        this.name = name;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Context application = context.getApplicationContext();
        synchronized (apps) {
            FirebaseApp app = apps.get(name);
            if (app != null && app.context == application)
                throw new IllegalStateException("FirebaseApp name " + name + " already exists");
            app = new FirebaseApp(application, options, name);
            apps.put(name, app);
            return app;
        }
    }

    public Context getApplicationContext() {
        return context;
    }
}

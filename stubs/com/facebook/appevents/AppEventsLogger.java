/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: keeps each app event it
 * logs (name, parameters), in order, in events, which tests read.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Only records the event; the real logger sends it.
        events.add(Pair.create(eventName, parameters));
    }
}

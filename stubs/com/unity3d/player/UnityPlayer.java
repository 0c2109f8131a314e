/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity engine supplies.
 * currentActivity is the host activity; UnitySendMessage logs each message and keeps it, in
 * order, in messages, which tests read and the example prints.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.d("Unity", gameObject + "." + method + " " + text);
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, text});
        }
    }
}

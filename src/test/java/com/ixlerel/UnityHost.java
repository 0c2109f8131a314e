package com.ixlerel;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Unity host for tests and the example: the host activity, the game server stand-in and
 * the wait for Unity messages, whose HTTP answers arrive on the main looper.
 */
public final class UnityHost {

    /**
     * Replaced on every start; each test stops its own server in teardown.
     */
    public static GameServer server;

    /** Builds the host activity as UnityPlayer.currentActivity and starts a game server. */
    public static Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set first so that plug-in calls made after start find this activity.
        UnityPlayer.currentActivity = activity;
        // Without this, messages left by earlier tests would satisfy await.
        UnityPlayer.messages.clear();
        server = new GameServer();
        return activity;
    }

    /** The configure JSON that points the plug-in at the server, with extra members appended. */
    public static String config(String extra) {
        // extra is spliced in before the closing brace, so it must start with a comma, e.g.
        // ",\"deviceUniqueIdentifier\":\"d\"", or be empty.
        return "{\"testMode\":true,\"testUrl\":\"" + server.url() + "\",\"environment\":\"DEV\"" + extra + "}";
    }

    /** Idles the main looper until Unity got the method, and returns its text. */
    public static String await(String method) throws InterruptedException {
        // 2000 rounds with a 10 ms sleep bound the wait to about 20 s plus idling time.
        for (int i = 0; i < 2000; i++) {
            // HTTP answers are posted to the main looper, so their callbacks run only when it is
            // idled.
            ShadowLooper.idleMainLooper();
            synchronized (UnityPlayer.messages) {
                // message[1] is the method and message[2] its text; the first match wins.
                for (String[] message : UnityPlayer.messages)
                    if (message[1].equals(method)) return message[2];
            }
            Thread.sleep(10);
        }
        // fail throws; the return below only satisfies Java's rule that the method return a value.
        fail("no Unity message " + method + " in " + messages());
        return null;
    }

    /** Idles the main looper until the server has answered a request for path; returns its body. */
    public static String awaitRequest(String path) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (server.requests) {
                // request[0] is the path and request[1] the body; the first match wins.
                for (String[] request : server.requests)
                    if (request[0].equals(path)) return request[1];
            }
            Thread.sleep(10);
        }
        fail("no request " + path);
        return null;
    }

    public static String messages() {
        StringBuilder text = new StringBuilder();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages)
                text.append(message[0]).append('.').append(message[1]).append(' ').append(message[2]).append('\n');
        }
        return text.toString();
    }
}

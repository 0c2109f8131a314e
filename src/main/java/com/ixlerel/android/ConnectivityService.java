/*
 * Queues signed query messages from the game and sends them to the server's "/v2/query" endpoint
 * in the background. enqueue turns a user id and a JSON payload into an HS512-signed JWT, using
 * the shared password as the key, and appends it to a deque capped at 100 entries. init stores the
 * activity and password and starts a single-thread scheduler that calls push every 10 seconds
 * while the deque is non-empty. Each push takes one message, checks the network and posts the
 * message from the UI thread; a message that is offline or whose post fails goes back into the
 * deque. Every method reads and writes state through getInstance.
 */
package com.ixlerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ConnectivityService {

    public static final String TAG = "LCP_CORE";
    public static ConnectivityService mConnectivityService;

    /**
     * The instance is created lazily on the first call, and later calls return that same object.
     */
    public static ConnectivityService getInstance() {
        if (mConnectivityService == null) {
            mConnectivityService = new ConnectivityService();
        }

        return mConnectivityService;
    }

    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;
    public String password = "";
    // enqueue runs on the game thread, push on the scheduler thread and a failed post's re-add on
    // the UI thread, so the queue is a concurrent one.
    public volatile ConcurrentLinkedDeque<String> list = new ConcurrentLinkedDeque<String>();

    /**
     * This stays null until the first init's UI-thread task creates it, so a repeat init does not
     * start a second scheduler.
     */
    public ScheduledExecutorService service = null;
    /**
     * UnityPlayer.currentActivity must already be set, because the next line dereferences it.
     */
    public void init(String pw) {
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = context.getResources();
        packageName = context.getPackageName();
        password = pw;

        // The values are copied onto the shared instance, since enqueue, push and the scheduled
        // task read them only from there; when init is called on getInstance() this is the same
        // object.
        getInstance().activity = activity;
        getInstance().context = activity.getApplicationContext();
        getInstance().resources = context.getResources();
        getInstance().packageName = context.getPackageName();
        getInstance().password = pw;
        // A repeat init replaces the deque, so any messages still waiting from before are dropped.
        getInstance().list = new ConcurrentLinkedDeque<String>();
        getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ConnectivityService initialize ok");
                if(getInstance().service == null) {
                    getInstance().service = Executors.newSingleThreadScheduledExecutor();
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // The catch keeps the fixed-rate schedule alive, because an exception
                            // escaping a scheduled task would cancel all of its later runs.
                            try {
                                // Checking the size first keeps push's pop from throwing on an
                                // empty deque.
                                if(getInstance().list != null && (getInstance().list.size() > 0)) {
                                    Log.d(TAG, "ConnectivityService ThreadScheduledExecutor pushed");
                                    getInstance().push();
                                }
                            }
                            catch (Exception e) {
                                Log.d(TAG, "ConnectivityService exception " + e.getMessage());
                            }
                        }
                    };
                    // The first run comes 10 seconds after scheduling and then one run every 10
                    // seconds, each sending at most one message; a full deque of 100 needs at
                    // least 1000 seconds to drain.
                    getInstance().service.scheduleAtFixedRate(task, 10, 10, TimeUnit.SECONDS);
                }
            }
        });
    }

    /**
     * Does nothing while the signing password is null or empty. The message is a JWT with subject
     * userId and one string claim per key of the JSON object payload.
     */
    public void enqueue(String userId, String payload) {
        if(getInstance().password == null || "".equals(getInstance().password))
            return;

        JwtBuilder builder = Jwts.builder().setSubject(userId);
        try {
            JSONObject jsonObject = new JSONObject(payload);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A JSON null is held as JSONObject.NULL, not Java null, so it passes this check.
                if(jsonObject.get(key) == null) continue;
                // Every value becomes a string claim, so {"score":42} gives the claim score =
                // "42".
                builder.claim(key, jsonObject.get(key).toString());
            }
        }
        catch (Exception e) {
            // If payload is not valid JSON, the token is still built, with only the subject, the claims
            // added before the error, and time.
            Log.d(TAG, "queue exception " + e.getMessage());
        }
        // time is the current epoch time in milliseconds, added as a number and not as a string;
        // the signing key is the password's bytes in the platform default charset.
        String message = builder.claim("time",  new Date().getTime()).signWith(SignatureAlgorithm.HS512, getInstance().password.getBytes()).compact();
        Log.d(TAG, "queue " + message);
        // Once 100 messages are waiting, new ones are discarded and the older ones are kept.
        if(getInstance().list.size() < 100)
            getInstance().list.add(message);
    }

    /**
     * Removes the head before checking connectivity. When offline, that message is put back at the
     * head. pop throws on an empty list, which is why the scheduled task checks the size first.
     */
    public void push() {
        final String message = getInstance().list.pop();
        // The activity set by init is needed both here and for the UI-thread post below.
        ConnectivityManager cm = (ConnectivityManager) getInstance().activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (cm != null) { NetworkInfo ni = cm.getActiveNetworkInfo();
            isConnected = ni != null && ni.isConnectedOrConnecting();
        }
        Log.d(TAG, "push isConnected " + isConnected);
        // Putting the message back at the head makes it the next one tried on the following tick,
        // so the queue order is kept.
        if(!isConnected)
            getInstance().list.addFirst(message);
        if(isConnected) {
            // The HTTP post is started from the UI thread, and its response handler is created on
            // that thread.
            getInstance().activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getInstance().list != null && (message != null)) {
                        Log.d(TAG, "pushed " + message);
                        try {
                            StringEntity entity = new StringEntity(message);
                            // With testMode on this posts to the test URL; otherwise it posts to
                            // the configured service URL.
                            String url = Configure.getInstance().getUrl() + "/v2/query";
                            Log.d(TAG, url + " " + message);
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.post(getInstance().activity, url, entity , "application/json", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String jsonString = new String(responseBody);
                                    Log.d(TAG, "onSuccess " + statusCode + " " + jsonString);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // A failed post goes back at the tail, not the head, so it is
                                    // retried after the messages queued behind it, and it is
                                    // dropped if 100 are already waiting.
                                    if(getInstance().list.size() < 100)
                                        getInstance().list.add(message);
                                }
                            });
                        }
                        catch (Exception e) {
                            Log.d(TAG, "exception " + e.getMessage());
                        }
                    }
                }
            });
        }
    }
}

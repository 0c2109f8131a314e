/*
 * Links the game to the guest-login server. Static methods called from the game build identity and
 * state JSON, request ID tokens and token info over HTTP, and report each outcome to the Unity
 * object "LCP" through UnitySendMessage. onCreate must run first, because it fills the shared
 * instance with the activity, the application id and the version, and it starts
 * ConnectivityService with the signing key. A login stores the server's answers on the shared
 * instance, where getPlayer and getMigration read them back. Server addresses come from the shared
 * Configure, which configure can replace from a JSON string.
 */
package com.ixlerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.auth.CreateTokenCallback;
import com.ixlerel.android.auth.LoginCallback;
import com.ixlerel.android.auth.TokenInfoCallback;
import com.ixlerel.android.model.GuestIdentity;
import com.ixlerel.android.model.State;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class CoreActivity extends UnityActivityListener {

    public static String TAG = "LCP_CORE";
    private static CoreActivity coreActivity;
    /**
     * onCreate writes into this shared object rather than into the listener it runs on, and every
     * static method reads its state from here.
     */
    public static CoreActivity getInstance() {
        if (coreActivity == null) coreActivity = new CoreActivity();
        return coreActivity;
    }

    public Activity activity = null; // Application Activity
    public Context context = null; // Application applicationContext
    public Resources resources = null; // Application Resources
    public String packageName = null; // Application packageName
    public String applicationId = null; // Application String.xml application_id
    public String version = "0.0.0"; // Application versionName
    public LoginCallback loginCallback = null; // Login Callback
    public String currentPlayer = null; // Player Auth Data
    public String migrationPlayer = null; // Player Migration Data
    public String authToken = null; // ID Token

    // Configure Data ================================================================================ //
    public static void configure(String configuration) {
        // Gson returns null for null or empty input, and then the previous configuration stays in
        // use; malformed JSON throws instead of reaching the null branch.
        Gson gson = new Gson();
        Configure config = gson.fromJson(configuration, Configure.class);
        if(config == null) {
            String log = gson.toJson(Configure.getInstance());
            Log.d(TAG, "configString error " + configuration + " default config " + log);
        }
        else {
            Configure.setInstance(config);
            String log = gson.toJson(Configure.getInstance());
            Log.d(TAG, "configure " + log);
        }
    }
    //================================================================================================ //

    // oncreate ================================================================================ //
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate");
        // The activity comes from UnityPlayer.currentActivity, so it must already exist when this
        // listener's onCreate runs.
        getInstance().activity = UnityPlayer.currentActivity;
        getInstance().context = getInstance().activity.getApplicationContext();
        getInstance().resources = getInstance().activity.getResources();
        getInstance().packageName = getInstance().activity.getPackageName();

        Resources resources = getInstance().activity.getResources();
        // getIdentifier returns 0 when the application_id string resource is missing, and
        // getString(0) then throws, so that resource is required.
        int id = resources.getIdentifier("application_id", "string",  getInstance().packageName);
        getInstance().applicationId = resources.getString(id);

        try {
            PackageInfo pInfo = getInstance().context.getPackageManager().getPackageInfo(getInstance().context.getPackageName(), 0);
            // The versionName stored here becomes part of the serverStatus URL.
            getInstance().version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
            getInstance().version = "0.0.0";
        }

        // Key used to sign queued queries, from the signing_key string resource. Without it the key
        // is empty, and queued queries are dropped.
        int keyId = resources.getIdentifier("signing_key", "string", getInstance().packageName);
        // The service is initialised only after activity, context and packageName are set, because
        // init reads the current activity in the same way.
        ConnectivityService.getInstance().init(keyId == 0 ? "" : resources.getString(keyId));
    }
    //================================================================================================ //

    public static void init() {
    }

    public static void login() {
        // With no argument the login uses the migration flow (version 2).
        login(2);
    }

    // login  ================================================================================ //
    public static void login(int v) {
        // A v of 1 takes the deprecated flow and 2 takes the migration flow; any other value
        // builds the identity and sends nothing.
        Gson gson = new Gson();

        GuestIdentity identity = new GuestIdentity();
        // If onCreate has not run, String.valueOf turns the null id into the text "null", which is
        // then sent.
        identity.application_id = String.valueOf(getInstance().applicationId);
        identity.name = ""; // Optional
        identity.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
        identity.platform = "LC";
        identity.environment = Configure.getInstance().environment;
        // Only the language code is sent, for example "en" for an English-US device.
        identity.locale = Locale.getDefault().getLanguage();

        String identityString = gson.toJson(identity);
        if(v==1) createToken(identityString);
        else if(v==2) createTokenV2(identityString);
    }
    //================================================================================================ //

    public static void logout() {
        // Only the signed-in player data is cleared; migrationPlayer keeps its last value.
        getInstance().currentPlayer =  null;
        UnityPlayer.UnitySendMessage("LCP", "OnSignOutGuest", "");
    }

    @Deprecated
    public static void createToken(String identityString) {

        Gson gson = new Gson();

        State state = new State();
        state.application_id = String.valueOf(getInstance().applicationId);
        state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
        // valueOf throws when the configured environment is null or names no EnvironmentType
        // constant; the call sits outside the try, so the exception reaches the caller.
        state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
        state.platform = State.PlatformType.LC;

        String stateEncoding = gson.toJson(state);

        try {
            // Base64.DEFAULT breaks lines and ends with a newline, so the line breaks are removed
            // to keep the state as one unbroken string.
            final String stateString = new String(Base64.encode(stateEncoding.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");
            // The identity JSON travels URL-encoded in the query string of a GET request.
            String url = Configure.getInstance().getUrl() + "/v2/create_token?sub=guestlogin&json=" + URLEncoder.encode(identityString, "utf-8");

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The whole response body is taken as the ID token.
                    String idToken = new String(responseBody);
                    loginProcess(idToken, stateString);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", String.valueOf(statusCode));
                }
            });
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * This does the same as createToken, except that a received token continues into
     * loginProcessV2, the migration flow, instead of loginProcess.
     */
    public static void createTokenV2(String identityString) {

        Gson gson = new Gson();

        State state = new State();
        state.application_id = String.valueOf(getInstance().applicationId);
        state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
        state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
        state.platform = State.PlatformType.LC;

        String stateEncoding = gson.toJson(state);

        try {
            final String stateString = new String(Base64.encode(stateEncoding.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");
            String url = Configure.getInstance().getUrl() + "/v2/create_token?sub=guestlogin&json=" + URLEncoder.encode(identityString, "utf-8");

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String idToken = new String(responseBody);
                    loginProcessV2(idToken, stateString);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", String.valueOf(statusCode));
                }
            });
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * No shared state is changed here, and the callback must be non-null because each branch calls
     * it directly.
     */
    public static void createIdToken(String identityString, final CreateTokenCallback createTokenCallback) {
        try {
            String url = Configure.getInstance().getUrl() + "/v2/create_token?sub=guestlogin&json=" + URLEncoder.encode(identityString, "utf-8");
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String idToken = new String(responseBody);
                    createTokenCallback.onSuccess(idToken);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    createTokenCallback.onFailed(String.valueOf(statusCode));
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building the URL or starting the request arrive here,
            // for example from URLEncoder.encode.
            createTokenCallback.onError(e.getMessage());
        }
    }

    @Deprecated
    public static void loginProcess(String idToken, String stateString) {
        final JSONObject authData = new JSONObject();
        try {
            authData.put("id_token", idToken);
            authData.put("state", stateString);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // The token and the state are posted together as one JSON body to the version 1 tokeninfo
        // path.
        Core.tokeninfo(getInstance().activity, Configure.getInstance().getUrl(), Core.apiTokenInfoV1, authData.toString(), new TokenInfoCallback() {
            @Override
            public void onSuccess(String data) {
                getInstance().currentPlayer = data;
                // Unity receives the token and state that were sent, while the server's reply is
                // kept in currentPlayer.
                UnityPlayer.UnitySendMessage("LCP", "OnSignInGuest", authData.toString());
            }
            @Override
            public void onFailed(String data) {
                UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", data);
            }
            @Override
            public void onError(String error) {
                UnityPlayer.UnitySendMessage("LCP", "OnErrorGuest", error);
            }
        });
    }

    public static void loginProcessV2(String idToken, String stateString) {
        final JSONObject authData = new JSONObject();
        try {
            authData.put("id_token", idToken);
            authData.put("state", stateString);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // Two posts run in sequence with the same body: first the migration path, then, only if
        // that succeeds, the version 2 tokeninfo path.
        Core.tokeninfo(getInstance().activity, Configure.getInstance().getUrl(), Core.apiMigration, authData.toString(), new TokenInfoCallback() {
            @Override
            public void onSuccess(String data) {
                // migrationPlayer stays set even when the following tokeninfo step fails.
                getInstance().migrationPlayer = data;
                Core.tokeninfo(getInstance().activity, Configure.getInstance().getUrl(), Core.apiTokenInfoV2, authData.toString(), new TokenInfoCallback() {
                    @Override
                    public void onSuccess(String data) {
                        getInstance().currentPlayer = data;
                        UnityPlayer.UnitySendMessage("LCP", "OnSignInGuest", authData.toString());
                    }
                    @Override
                    public void onFailed(String data) {
                        UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", data);
                    }
                    @Override
                    public void onError(String error) {
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorGuest", error);
                    }
                });
            }
            // A failure or error in the migration step reaches Unity as the tokeninfo one does.
            @Override
            public void onFailed(String data) {
                UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", data);
            }
            @Override
            public void onError(String error) {
                UnityPlayer.UnitySendMessage("LCP", "OnErrorGuest", error);
            }
        });
    }

    public static void idToken() {
        // The identity is built and the request started on the UI thread, so this may be called
        // from any thread once onCreate has run.
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                Gson gson = new Gson();
                GuestIdentity identity = new GuestIdentity();
                identity.application_id = String.valueOf(getInstance().applicationId);
                identity.name = "";
                identity.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                identity.platform = "LC";
                identity.environment = Configure.getInstance().environment;
                identity.locale = Locale.getDefault().getLanguage();
                String identityString = gson.toJson(identity);
                createIdToken(identityString, new CreateTokenCallback() {
                    @Override
                    public void onSuccess(String data) {
                        JSONObject authData = new JSONObject();
                        try {
                            authData.put("id_token", data);
                            authData.put("platform", "LC");
                            // Unity receives the raw token together with the platform; nothing is
                            // stored on the shared instance.
                            UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthTokenGuest", authData.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailed(String data) {
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthTokenGuest", data);
                    }
                    @Override
                    public void onError(String error) {
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthTokenGuest", error);
                    }
                });
            }
        });
    }

    /**
     * Works like idToken, but the encoded state travels with the token to Unity and no platform is
     * added; failures and errors both arrive as OnErrorAuthDataGuest.
     */
    public static void authData() {
        final Gson gson = new Gson();
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                GuestIdentity identity = new GuestIdentity();
                identity.application_id = String.valueOf(getInstance().applicationId);
                identity.name = "";
                identity.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                identity.platform = "LC";
                identity.environment = Configure.getInstance().environment;
                identity.locale = Locale.getDefault().getLanguage();
                String identityString = gson.toJson(identity);

                Gson gsonState = new Gson();
                State state = new State();
                state.application_id = String.valueOf(getInstance().applicationId);
                state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                // This valueOf runs inside the UI-thread task, outside any try, so an unknown
                // environment throws on the UI thread and no callback is sent.
                state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
                state.platform = State.PlatformType.LC;
                String stateEncoding = gsonState.toJson(state);
                // Line breaks are stripped as in createToken, so the state matches the form used
                // by the login flows.
                final String stateString = new String(Base64.encode(stateEncoding.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");

                createIdToken(identityString, new CreateTokenCallback() {
                    @Override
                    public void onSuccess(String data) {
                        JSONObject authData = new JSONObject();
                        try {
                            authData.put("id_token", data);
                            authData.put("state", stateString);
                            UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthDataGuest", authData.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailed(String data) {
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthDataGuest", data);
                    }
                    @Override
                    public void onError(String error) {
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthDataGuest", error);
                    }
                });
            }
        });
    }

    public static void connectivityQueryAdd(String userId, String payload) {
        // The query is dropped silently when no signing key was found at onCreate.
        ConnectivityService.getInstance().enqueue(userId, payload);
    }

    public static void serverStatus() {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // With applicationId "app" and version "1.0.3" the request goes to the base
                    // URL followed by "/status/app/1.0.3".
                    String url = Configure.getInstance().getUrl() + "/status/" + getInstance().applicationId + "/" + getInstance().version;
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.get(url , new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String jsonString = new String(responseBody);
                            UnityPlayer.UnitySendMessage("LCP", "OnServerStatusSuccess", jsonString);
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            UnityPlayer.UnitySendMessage("LCP", "OnServerStatusFailed", String.valueOf(statusCode));
                        }
                    });
                }
                catch(Exception e) {
                    UnityPlayer.UnitySendMessage("LCP", "OnServerStatusError", e.getMessage());
                }
            }
        });
    }

    public static String getPlayer() {
        return getInstance().currentPlayer;
    }

    public static String getMigration() {
        return getInstance().migrationPlayer;
    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces. IPv4
     * means the text contains no colon. An IPv6 address loses its zone suffix and is upper-cased,
     * so "fe80::1%wlan0" becomes "FE80::1". The loopback address of that family is returned when
     * nothing matches or any exception occurs.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;
                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                return (delim<0) ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                } }
        } catch (Exception ignored) { }
        return useIPv4 ? "127.0.0.1" : "::1";
    }

    public static void toastShow(String text) {
        // The Toast is built with the shared activity, so this must run after onCreate and on a
        // thread with a Looper, normally the UI thread.
        Toast.makeText(getInstance().activity, text, Toast.LENGTH_LONG).show();
    }
}

/*
 * Bridges Unity to the Facebook login and event SDK through static entry points, and reports each
 * outcome back to the Unity object LCP with UnitySendMessage. onCreate must run first: it fills
 * the static activity fields and reads applicationId. init then hands that activity to the
 * AuthFacebook singleton, which owns the callback manager that onActivityResult feeds. configure
 * replaces the Configure singleton that login and authData read for the device id, environment and
 * server URL, and login also resolves the migration and current player ids that getPlayer and
 * getMigration return.
 */
package com.ixlerel.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.Core;
import com.ixlerel.android.auth.AuthTokenCallback;
import com.ixlerel.android.auth.LoginCallback;
import com.ixlerel.android.auth.TokenInfoCallback;
import com.ixlerel.android.model.State;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONObject;

public class FacebookActivity extends UnityActivityListener {

    public static String TAG = "LCP_FACEBOOK";

    public static Activity activity = null;
    public static Context context = null;
    public static Resources resources = null;
    public static String packageName = null;
    private static FacebookActivity facebookActivity;
    /**
     * Parsed from the string resource application_id in onCreate; login and authData send it as a
     * decimal string inside the state.
     */
    public static int applicationId;
    public static LoginCallback loginCallback;
    public static AuthTokenCallback authTokenCallback;
    /**
     * Set from the access token in login's success path before either server lookup, so it holds
     * the token even when the lookups fail.
     */
    public static String authToken;
    /**
     * Player id from login's second lookup; it keeps its previous value, null at first, when that
     * lookup errors or fails.
     */
    public static String currentPlayer;
    /**
     * Player id from login's migration lookup; it is set before the second lookup starts, so it
     * can be newer than currentPlayer.
     */
    public static String migrationPlayer;

    public static FacebookActivity getInstance() {

        if (facebookActivity == null) {

            facebookActivity = new FacebookActivity();
        }

        return facebookActivity;
    }

    /**
     * Gson yields null for a null or empty string and throws a JsonParseException for malformed
     * JSON. In both cases the previous Configure singleton is kept, or the default one is created
     * if none exists, and the problem is only logged. A parsed object replaces the singleton
     * through setInstance, which fills testUrl when it is absent.
     */
    public static void configure(String configString) {

        Gson gson = new Gson();

        Configure configure;

        try {

            configure = gson.fromJson(configString, Configure.class);
        }
        catch (JsonParseException e) {

            configure = null;
        }

        if(configure == null) {

            String defaultConfig = gson.toJson(Configure.getInstance());

            Log.d(TAG, "configString error " + configString + " default config " + defaultConfig);
        }
        else {

            Configure.setInstance(configure);

            Log.d(TAG, "configure " +  gson.toJson(Configure.getInstance()));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Takes the activity Unity is currently hosting rather than this listener; init and every
        // login path depend on these statics being set here.
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = activity.getResources();
        packageName = activity.getPackageName();

        // getIdentifier returns 0 when the resource is missing, which makes getString throw, and a
        // value that is not a decimal int makes parseInt throw, so onCreate fails in either case.
        String applicationIdString = resources.getString(resources.getIdentifier("application_id", "string", packageName));
        applicationId = Integer.parseInt(applicationIdString);

        Log.d(TAG, "AdSettings.setDataProcessingOptions" );
        AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
    }

    /**
     * Must follow onCreate, because it passes the static activity to AuthFacebook.init; called
     * earlier, it hands over null and the activity calls inside init throw.
     */
    static public void init() {

        AuthFacebook.getInstance().init(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a request code equal to the SDK's callback offset reaches the callback manager,
        // which dispatches to the FacebookCallback passed to login, idToken or authData; other
        // codes are left to the superclass.
        if (requestCode == FacebookSdk.getCallbackRequestCodeOffset()) {

            AuthFacebook.getInstance().activityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Sends OnSignInFacebook only after both server lookups succeed: migration first, then current
     * player. Errors from either lookup reach Unity as OnErrorFacebook or OnFailureFacebook.
     */
    static public void login() {

        Gson gson = new Gson();

        FacebookCallback callback = new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken accessToken =loginResult.getAccessToken();

                Log.d(TAG, "FACEBOOK getApplicationId " + accessToken.getApplicationId());
                Log.d(TAG, "FACEBOOK getUserId " + accessToken.getUserId());

                // valueOf throws for a null or unknown environment name; that exception, like any
                // other thrown here, is caught below and sent to Unity as OnErrorFacebook.
                try {
                    State state = new State();
                    state.application_id = String.valueOf(applicationId);
                    state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                    state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
                    state.platform = State.PlatformType.FB;

                    String jsonString = gson.toJson(state);
                    byte[] data = jsonString.getBytes();
                    // Base64.DEFAULT inserts line breaks; they are stripped so state stays a
                    // single-line JSON value.
                    String stateBase64 = new String(Base64.encode(data, Base64.DEFAULT));
                    stateBase64 = stateBase64.replaceAll("[\n\r]", "");

                    JSONObject authData = new JSONObject();
                    authData.put("id_token", accessToken.getToken());
                    authData.put("state", stateBase64);

                    authToken = accessToken.getToken();

                    // The same authData string, holding id_token and the Base64 state, goes to the
                    // migration endpoint first and reaches the token-info endpoint only after that
                    // succeeds; Unity finally receives it unchanged in OnSignInFacebook.
                    Core.tokeninfo(activity, Configure.getInstance().getUrl(), Core.apiMigration, authData.toString(), new TokenInfoCallback() {
                        @Override
                        public void onSuccess(String playerId) {

                            migrationPlayer = playerId;

                            Core.tokeninfo(activity, Configure.getInstance().getUrl(), Core.apiTokenInfoV2, authData.toString(), new TokenInfoCallback() {
                                @Override
                                public void onSuccess(String playerId) {

                                    currentPlayer = playerId;

                                    UnityPlayer.UnitySendMessage("LCP", "OnSignInFacebook", authData.toString());
                                }

                                @Override
                                public void onError(String response) {

                                    Log.d(TAG, "guestLogin OnError "+response);

                                    UnityPlayer.UnitySendMessage("LCP", "OnErrorFacebook", response);
                                }

                                @Override
                                public void onFailed(String response) {

                                    Log.d(TAG, "guestLogin onFailed "+response);

                                    UnityPlayer.UnitySendMessage("LCP", "OnFailureFacebook", response);
                                }

                            });


                        }

                        // A migration error stops the chain: the second lookup never runs and
                        // currentPlayer keeps its earlier value.
                        @Override
                        public void onError(String response) {

                            UnityPlayer.UnitySendMessage("LCP", "OnErrorFacebook", response);
                        }

                        @Override
                        public void onFailed(String response) {

                            UnityPlayer.UnitySendMessage("LCP", "OnFailureFacebook", response);
                        }

                    });
                }catch(Exception e) {
                    Log.d(TAG, e.getMessage());

                    UnityPlayer.UnitySendMessage("LCP", "OnErrorFacebook", e.getMessage());

                }
            }

            // A cancelled login is only logged; no message is sent to Unity.
            @Override
            public void onCancel() {

                Log.d(TAG, "Cancel");
            }

            @Override
            public void onError(FacebookException e) {

                Log.d(TAG, "Error");

                UnityPlayer.UnitySendMessage("LCP", "OnErrorFacebook", e.getMessage());

            }
        };

        // Starts the login with the public_profile read permission; the callback above fires once
        // onActivityResult forwards the SDK result.
        AuthFacebook.getInstance().login(callback);
    }

    /**
     * The sign-out message is sent even when AuthFacebook.logout has caught an exception.
     */
    static public void logout() {

        AuthFacebook.getInstance().logout();

        UnityPlayer.UnitySendMessage("LCP", "OnSignOutFacebook", "");
    }

    /**
     * Sends only the raw access token and the platform name, without the Base64 state that login
     * and authData add; an exception while building it is printed, and Unity gets no message.
     */
    static public void idToken() {

        FacebookCallback callback = new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken accessToken =loginResult.getAccessToken();

                Log.d(TAG, "FACEBOOK getApplicationId " + accessToken.getApplicationId());
                Log.d(TAG, "FACEBOOK getUserId " + accessToken.getUserId());

                JSONObject authData = new JSONObject();

                try {

                    authData.put("id_token", accessToken.getToken());
                    authData.put("platform", State.PlatformType.FB.toString());

                    UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthTokenFacebook", authData.toString());

                }catch(Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {

                UnityPlayer.UnitySendMessage("LCP", "OnCancelAuthTokenFacebook", "");

            }

            @Override
            public void onError(FacebookException e) {

                UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthTokenFacebook", e.getMessage());

            }
        };

        AuthFacebook.getInstance().idToken(callback);

    }


    /**
     * Builds the same payload as the first step of login, id_token plus Base64 state, but hands it
     * straight to Unity as OnSignInAuthDataFacebook, with no server lookup and no stored player
     * ids.
     */
    static public void authData() {

        Gson gson = new Gson();

        FacebookCallback callback = new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken accessToken =loginResult.getAccessToken();

                Log.d(TAG, "FACEBOOK getApplicationId " + accessToken.getApplicationId());
                Log.d(TAG, "FACEBOOK getUserId " + accessToken.getUserId());


                JSONObject authData = new JSONObject();

                try {

                    State state = new State();
                    state.application_id = String.valueOf(applicationId);
                    state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                    state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
                    state.platform = State.PlatformType.FB;

                    String jsonString = gson.toJson(state);
                    byte[] data = jsonString.getBytes();
                    // For example, a 100-byte state encodes to 136 Base64 characters; DEFAULT
                    // wraps them at 76 with a newline after each line, giving 138 characters
                    // before the two newlines are stripped.
                    String stateBase64 = new String(Base64.encode(data, Base64.DEFAULT));
                    stateBase64 = stateBase64.replaceAll("[\n\r]", "");

                    authData.put("id_token", accessToken.getToken());
                    authData.put("state", stateBase64);

                    UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthDataFacebook", authData.toString());

                }catch(Exception e) {

                    // Unlike in idToken, a failure here also reaches Unity, as
                    // OnErrorAuthDataFacebook.
                    e.printStackTrace();

                    UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthDataFacebook", e.getMessage());
                }
            }

            @Override
            public void onCancel() {

                UnityPlayer.UnitySendMessage("LCP", "OnCancelAuthDataFacebook", "");

            }

            @Override
            public void onError(FacebookException e) {

                Log.d(TAG, "AuthData onError Exception " + e.getMessage());

                // An authorization error with a cached token is retried once after logout; if the
                // token is still present the next error retries again, with no limit. Without a
                // cached token it reaches Unity as any other error.
                if (e instanceof FacebookAuthorizationException) {

                    if (AccessToken.getCurrentAccessToken() != null) {

                        LoginManager.getInstance().logOut();

                        authData();
                    } else {

                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthDataFacebook", e.getMessage());
                    }
                } else {

                    UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthDataFacebook", e.getMessage());
                }


            }
        };

        AuthFacebook.getInstance().idToken(callback);
    }



    /**
     * Converts a flat JSON object into a Bundle on the UI thread and logs it through AuthFacebook,
     * so AuthFacebook.init must already have run. For example, {"level":5,"score":1.5,"name":"a"}
     * becomes putInt level 5, putDouble score 1.5 and putString name a.
     */
    static public void logEvent(final String eventName, final String jsonString) {

        Log.d(TAG, eventName + " " + jsonString);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Bundle bundle = new Bundle();

                try {

                    JSONObject jsonObj = new JSONObject(jsonString);

                    Iterator<String> iterator = jsonObj.keys();

                    while(iterator.hasNext()){

                        String key = iterator.next();

                        Object object = jsonObj.get(key);

                        // Integer is tested before Long so that small whole numbers stay ints.
                        // Float and Double both become doubles, while booleans, nested objects and
                        // arrays fall through to getString and are stored as their text form.
                        if (object instanceof Integer) {

                            bundle.putInt(key, jsonObj.getInt(key));
                        }
                        else if (object instanceof Long) {

                            bundle.putLong(key, jsonObj.getLong(key));
                        }
                        else if (object instanceof Float) {

                            bundle.putDouble(key, jsonObj.getDouble(key));
                        }
                        else if (object instanceof Double) {

                            bundle.putDouble(key, jsonObj.getDouble(key));
                        }
                        else {

                            bundle.putString(key, jsonObj.getString(key));
                        }
                    }

                }catch (Exception e) {

                    // A parse error leaves an empty Bundle, and a failure midway keeps the keys
                    // already added; in either case the event below is still logged.
                    Log.d( "LogEvent Exception ", e.getMessage());
                }

                AuthFacebook.getInstance().logEvent(eventName, bundle);
            }
        });

    }


    /**
     * Null until a login has passed its second lookup.
     */
    static public String getPlayer() {

        return currentPlayer;
    }

    /**
     * Null until login's migration lookup has succeeded.
     */
    static public String getMigration() {

        return migrationPlayer;
    }

}

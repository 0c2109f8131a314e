/*
 * Holds one shared Facebook SDK session for the app. init must run first: it stores the activity,
 * initializes the SDK and creates the callback manager and event logger that the other methods
 * use. login and idToken register a callback on that manager and start a read-permission login
 * from the stored activity. activityResult routes the SDK's activity result back to the manager,
 * and logEvent sends events through the logger.
 */
package com.ixlerel.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class AuthFacebook {

    public static String TAG = "LCP_FACEBOOK";

    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    private static AuthFacebook authFacebook;
    public CallbackManager callbackManager;
    public AppEventsLogger appEventsLogger;

    public static AuthFacebook getInstance() {

        if (authFacebook == null) {

            authFacebook = new AuthFacebook();
        }

        return authFacebook;
    }

    public void init(Activity activity) {

        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.resources = activity.getResources();
        this.packageName = activity.getPackageName();

        FacebookSdk.sdkInitialize(this.context);

        callbackManager = CallbackManager.Factory.create();
        appEventsLogger = AppEventsLogger.newLogger(this.context);

        FacebookSdk.setAutoLogAppEventsEnabled(true);
    }

    /**
     * Uses the singleton's activity rather than this object's, so it only works on the instance
     * getInstance returns, and only after init has run.
     */
    public void login(FacebookCallback<LoginResult> callback) {

        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(getInstance().activity, Arrays.asList("public_profile"));

    }

    public void idToken(FacebookCallback<LoginResult> callback) {

        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(getInstance().activity, Arrays.asList("public_profile"));
    }


    /**
     * An exception from the SDK logout is logged and swallowed, so callers carry on.
     */
    public void logout() {

        try {

            LoginManager.getInstance().logOut();
        }catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void logEvent(String eventName, Bundle bundle) {


        appEventsLogger.logEvent(eventName, bundle);
    }

}

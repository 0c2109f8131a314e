/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager; the sign-in service isn't
 * rebuilt. The login screen is an Intent (action com.facebook.login.LOGIN, extra "permissions")
 * started for result with FacebookSdk.getCallbackRequestCodeOffset(). The host hands its result
 * to the CallbackManager, which turns it into the registered callback: an "error" extra (the
 * message) -> onError, a FacebookAuthorizationException when the "error_type" extra is
 * "authorization"; RESULT_OK with a "token" extra (and "user_id", "application_id") -> that
 * token becomes the current AccessToken and onSuccess; anything else -> onCancel.
 * logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static LoginManager loginManager;

    public static LoginManager getInstance() {
        if (loginManager == null) loginManager = new LoginManager();
        return loginManager;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(FacebookSdk.getCallbackRequestCodeOffset(), (resultCode, data) -> loginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent screen = new Intent("com.facebook.login.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(screen, FacebookSdk.getCallbackRequestCodeOffset());
    }

    public void logOut() {
        // Clears only the token; the real logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private static void loginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        String token = data == null ? null : data.getStringExtra("token");
        if (error != null) {
            callback.onError("authorization".equals(data.getStringExtra("error_type"))
                    ? new FacebookAuthorizationException(error) : new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token, data.getStringExtra("application_id"), data.getStringExtra("user_id"));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
    }
}

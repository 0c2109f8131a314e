/*
 * Static methods called from Unity scripts forward to AuthGpgs, and results return as
 * UnitySendMessage calls to the object named in gameObject, carrying JSON or plain-text payloads.
 * onCreate reads the web client id and application id string resources, and init then hands them
 * to AuthGpgs. configure supplies the device identifier and environment used in the sign-in state.
 * onActivityResult routes sign-in results by request code: the session login stores the account,
 * while the two account-link codes only report tokens.
 */
package com.ixlerel.android.gpgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.auth.LogoutCallback;
import com.ixlerel.android.auth.NotAuthCallback;
import com.ixlerel.android.auth.RevokeAccessCallback;
import com.ixlerel.android.model.State;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GpgsUnityActivity extends UnityActivityListener {

  /**
   * These request codes must equal those AuthGpgs starts its screens with, or onActivityResult
   * will not recognise the results.
   */
  private static final int LC_ACCOUNT_LINK_V2 = 10000;

  private static final int LC_ACCOUNT_LINK = 9999;

  public static String authToken;

  /**
   * Every UnitySendMessage targets this object name; setGameObject replaces it.
   */
  public static String gameObject = "LCP";

  public static String TAG = "LCP_GPGS";
  // Request code used to invoke sign in user interactions.
  private static final int RC_GET_TOKEN = 9002;
  private static final int RC_ACHIEVEMENT_UI = 9003;
  private static final int RC_LEADERBOARD_UI = 9004;
  private static final int RC_SAVED_GAMES = 9009;

  public static Resources resources;
  public static Activity activity;
  public static Context context;
  public static String packageName;
  public static String serverClientId;
  public static String applicationId;

  public static String currentPlayer;

  public static void achievementIncrease(String idAchievement, int increase) {
    AuthGpgs.getInstance().achievementIncrease(idAchievement, increase);
  }

  public static void achievementShow() {
    AuthGpgs.getInstance().achievementShow();
  }

  public static void achievementUnlock(String idAchievement) {
    AuthGpgs.getInstance().achievementUnlock(idAchievement);
  }

  public static void authData() {
    AuthGpgs.getInstance().googleAuthData();
  }

  /**
   * Gson returns null for empty input and setInstance ignores null, so a blank string keeps the
   * previous configuration.
   */
  public static void configure(String configure) {
    Gson gson = new Gson();
    Configure.setInstance(gson.fromJson(configure, Configure.class));
    gson.toJson(Configure.getInstance());
  }

  public static String getAccountId() {
    return AuthGpgs.getInstance().getAccountId();
  }

  public static String getPlayer() {
    return currentPlayer;
  }

  public static void idToken() {
    AuthGpgs.getInstance().googleIdToken();

  }

  /**
   * Must follow onCreate, which fills serverClientId and applicationId. If it runs earlier, null
   * is passed on and the trim in AuthGpgs' client id check throws.
   */
  public static void init() {
    activity = UnityPlayer.currentActivity;
    context = activity.getApplicationContext();
    resources = activity.getResources();
    packageName = activity.getPackageName();

    AuthGpgs.getInstance().init(activity, serverClientId, applicationId,
        new NotAuthCallback() {
          public void onComplete(String platform) {
            Log.d(TAG, "AuthGoogle NotAuthCallback onComplete" + platform);
            UnityPlayer.UnitySendMessage(gameObject, "NotAuthenticate", platform);
          }
        });
  }

  public static boolean isAuthenticated() {
    return AuthGpgs.getInstance().isAuthenticated();
  }

  public static boolean isExpired() {
    return AuthGpgs.getInstance().isExpired();
  }

  public static void leaderboardScore(String idLeaderboard, int score) {
    AuthGpgs.getInstance().leaderboardScore(idLeaderboard, score);
  }

  public static void leaderboardShow(String idLeaderboard) {
    AuthGpgs.getInstance().leaderboardShow(idLeaderboard);
  }

  public static void leaderboardShowAll() {

    AuthGpgs.getInstance().leaderboardShowAll();
  }

  /**
   * Silent sign-in success goes straight to signInResult. Only the listed failure messages reopen
   * the interactive screen, whose result returns through onActivityResult with RC_GET_TOKEN. Any
   * other failure sends OnFailure with "0" rather than the real status.
   */
  public static void login() {
    OnSuccessListener signInCallback = new OnSuccessListener<GoogleSignInAccount>() {
      public void onSuccess(GoogleSignInAccount account) {
        signInResult(account);
      }
    };

    // The match compares the trimmed message exactly, so "4:" and "4: 4:" fall back but "4: x"
    // does not.
    OnFailureListener onFailureListener = new OnFailureListener() {
      public void onFailure(Exception e) {
        Log.d(TAG, "IdToken Exception " + e.getMessage());
        // Status codes 4 and 8 fall back to the interactive sign-in
        if ("4:".equals(e.getMessage().trim()) || "4: 4:".equals(e.getMessage().trim())
            || "8:".equals(e.getMessage().trim()) || "8: 8:".equals(e.getMessage().trim())) {
          AuthGpgs.getInstance().login();
        } else {
          Log.d(TAG, "addOnFailureListener " + e.getMessage());
          UnityPlayer.UnitySendMessage(gameObject, "OnFailure", String.valueOf(0));
        }
      }
    };

    AuthGpgs.getInstance().googleLogin(signInCallback, onFailureListener);

  }

  public static void logout() {
    AuthGpgs.getInstance().logout(new LogoutCallback() {
      public void onComplete() {
        UnityPlayer.UnitySendMessage(gameObject, "OnSignOut", "");
      }
    });
  }

  public static void revokeAccess() {
    AuthGpgs.getInstance().revokeAccess(new RevokeAccessCallback() {
      public void onComplete() {
        UnityPlayer.UnitySendMessage(gameObject, "OnRevokeAccess", "");
      }
    });
  }

  public static void setGameObject(String name) {
    gameObject = name;
  }

  /**
   * The account is stored first, so AuthGpgs reports authenticated even if a later step throws.
   * Popups from the games client attach to the activity's content view. Any exception, such as an
   * environment name that is not an EnvironmentType constant making valueOf throw, sends OnError
   * instead of OnSignIn.
   */
  public static void signInResult(GoogleSignInAccount account) {
    Gson gson = new Gson();
    try {
      AuthGpgs.getInstance().mGoogleSignInAccount = account;
      AuthGpgs.getInstance().mGamesClient = Games.getGamesClient(activity,
          AuthGpgs.getInstance().mGoogleSignInAccount);
      AuthGpgs.getInstance().mGamesClient.setViewForPopups(activity.findViewById(android.R.id.content));

      authToken = account.getIdToken();
      State state = new State();
      state.application_id = String.valueOf(applicationId);
      state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
      state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
      state.platform = State.PlatformType.GG;

      String jsonStateString = gson.toJson(state);
      // Base64.DEFAULT wraps lines and ends with a newline; stripping them leaves one line of text
      // to store in the JSON state value.
      String encoded = new String(Base64.encode(jsonStateString.getBytes(), Base64.DEFAULT));
      encoded = encoded.replaceAll("[\n\r]", "");
      Log.d(TAG, encoded);

      JSONObject data = new JSONObject();
      data.put("id_token", account.getIdToken());
      data.put("state", encoded);

      UnityPlayer.UnitySendMessage(gameObject, "OnSignIn", data.toString());
    } catch (Exception e) {

      UnityPlayer.UnitySendMessage(gameObject, "OnError", e.getMessage());

    }
  }

  /**
   * This builds the same state as signInResult but neither stores the account nor creates a games
   * client, so an account-link sign-in leaves the session unchanged. Because the state is built
   * before the task is read, a bad environment value sends OnErrorAuthData even when sign-in
   * succeeded.
   */
  public void authDataResult(final Task<GoogleSignInAccount> task) {
    Gson gson = new Gson();

    try {

      State state = new State();
      state.application_id = String.valueOf(applicationId);
      state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
      state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
      state.platform = State.PlatformType.GG;

      String jsonStateString = gson.toJson(state);
      String encoded = new String(Base64.encode(jsonStateString.getBytes(), Base64.DEFAULT));
      encoded = encoded.replaceAll("[\n\r]", "");

      Log.d(TAG, encoded);

      GoogleSignInAccount account = task.getResult(ApiException.class);

      JSONObject data = new JSONObject();
      data.put("id_token", account.getIdToken());
      data.put("state", encoded);

      Log.d(TAG, "AuthGoogle onSignInAuthToken");

      UnityPlayer.UnitySendMessage(gameObject, "OnSignInAuthData", data.toString());
    } catch (ApiException e) {
      // CommonStatusCodes error codes.
      Log.w(TAG, "handleSignInResult ApiException " + e.getMessage());
      UnityPlayer.UnitySendMessage(gameObject, "OnFailureAuthData", e.getMessage());

    } catch (Exception e) {
      Log.w(TAG, "handleSignInResult Exception " + e.getMessage());
      UnityPlayer.UnitySendMessage(gameObject, "OnErrorAuthData", e.getMessage());
    }
  }

  /**
   * A failed task sends OnFailure with its numeric status code as text; any other exception sends
   * OnError.
   */
  public void handleSignInResult(final Task<GoogleSignInAccount> task) {

    try {
      GoogleSignInAccount account = task.getResult(ApiException.class);
      signInResult(account);

    } catch (ApiException e) {
      // CommonStatusCodes error codes.
      Log.w(TAG, "handleSignInResult ApiException " + e.getMessage());
      UnityPlayer.UnitySendMessage(gameObject, "OnFailure", String.valueOf(e.getStatusCode()));

    } catch (Exception e) {
      Log.w(TAG, "handleSignInResult Exception " + e.getMessage());
      UnityPlayer.UnitySendMessage(gameObject, "OnError", e.getMessage());
    }
  }

  /**
   * The first two checks form one if/else chain and the link checks are separate ifs; because all
   * the codes differ, at most one branch runs.
   */
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    Log.d(TAG, "onActivityResult");
    super.onActivityResult(requestCode, resultCode, intent);
    // A reconnect-required result from the leaderboard or achievement UI signs the player out
    // and sends OnSignOut.
    if (requestCode == RC_LEADERBOARD_UI && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED
        || (requestCode == RC_ACHIEVEMENT_UI && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)) {
      AuthGpgs.getInstance().logout(new LogoutCallback() {
        public void onComplete() {
          UnityPlayer.UnitySendMessage(gameObject, "OnSignOut", "");
        }
      });
    } else

      if (requestCode == RC_GET_TOKEN) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
          }
        });
      }

    if (requestCode == LC_ACCOUNT_LINK_V2) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
          authDataResult(task);

        }
      });
    }

    if (requestCode == LC_ACCOUNT_LINK) {
      try {
        // Sends JSON with id_token and platform "GG" and stores nothing; a failed sign-in makes
        // getResult throw, which is reported as OnErrorAuthToken.
        UnityPlayer.UnitySendMessage(gameObject, "OnSignInAuthToken", new JSONObject().put("id_token", GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException.class).getIdToken()).put("platform", "GG").toString());
      } catch (Exception e) {
        UnityPlayer.UnitySendMessage(gameObject, "OnErrorAuthToken", e.getMessage());
      }
    }
  }

  /**
   * getIdentifier returns 0 for a missing resource; the client id then becomes an empty string,
   * which AuthGpgs.init only warns about.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    activity = UnityPlayer.currentActivity;
    context = activity.getApplicationContext();
    resources = activity.getResources();
    packageName = activity.getPackageName();

    int id = resources.getIdentifier("default_web_client_id", "string", packageName);
    serverClientId = (id == 0 ? "" : resources.getString(id));
    Log.d(TAG, "default_web_client_id" + " " + serverClientId);

    // There is no zero check here, so a missing application_id makes getString throw
    // Resources.NotFoundException.
    int application_id = resources.getIdentifier("application_id", "string", packageName);
    applicationId = (resources.getString(application_id));
    Log.d(TAG, "application_id" + " " + applicationId);
  }

}

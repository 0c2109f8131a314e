/*
 * Bridges Unity to Google Play Games sign-in, achievements, leaderboards and saved games, and
 * reports every outcome back to Unity through UnitySendMessage to the "LCP" object. onCreate reads
 * the web client ID, the saved-games switch and the application ID from string resources into
 * static fields, and the static methods that Unity calls use those fields, so onCreate must run
 * before init, login or any sign-in handling. init registers callbacks on the AuthGoogle
 * singleton. Sign-in results, whether from login's listeners or from intents returned to
 * onActivityResult, flow into signInResult, handleSignInResult or authDataResult. Most other
 * static methods forward to AuthGoogle, some gated by useSavedgames.
 */
package com.ixlerel.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.Core;
import com.ixlerel.android.auth.LogoutCallback;
import com.ixlerel.android.auth.NotAuthCallback;
import com.ixlerel.android.auth.RevokeAccessCallback;
import com.ixlerel.android.auth.TokenInfoCallback;
import com.ixlerel.android.model.State;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONObject;

public class GpgsActivity extends UnityActivityListener {

    /**
     * Empty string when the default_web_client_id resource is absent, and passed to AuthGoogle by
     * init.
     */
    public static String serverClientId;
    /**
     * Request codes that onActivityResult matches to decide how a returned intent is handled.
     */
    private static final int RC_GET_TOKEN = 9002;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    private static final int RC_SAVED_GAMES = 9009;

    /**
     * Account-link request codes: LC_ACCOUNT_LINK returns only the ID token, while
     * LC_ACCOUNT_LINK_V2 also returns the encoded state.
     */
    private static final int LC_ACCOUNT_LINK = 9999;
    private static final int LC_ACCOUNT_LINK_V2 = 10000;

    /**
     * ID token of the last account passed to signInResult.
     */
    public static String authToken;
    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public static String packageName;
    public static int applicationId;
    public static String TAG = "LCP_GPGS";

    /**
     * Snapshot name used by the last load, save or saved-games UI pick; it starts as "snapshot".
     */
    public static String currentSnapshotName = "snapshot";
    /**
     * Gates loadSnapshot, saveSnapshot and listSnapshot, but not showSavedGamesUI or the load
     * started from the saved-games UI result.
     */
    public static boolean useSavedgames = false;

    /**
     * Both player IDs stay null until signInResult's token-info requests succeed; migrationPlayer
     * is set first, and currentPlayer only if the second request also succeeds.
     */
    public static String currentPlayer;
    public static String migrationPlayer;

    public GpgsActivity() {
    }

    /**
     * Only a null parse result, such as from an empty string, keeps the existing Configure
     * instance and logs it; a JSON syntax error is not caught here and reaches the caller.
     */
    public static void configure(String configString) {
        Gson gson = new Gson();
        Configure configure = gson.fromJson(configString, Configure.class);
        if (configure == null) {
            String defaultConfigString = gson.toJson(Configure.getInstance());
            Log.d(TAG, "configString error " + configString + " default config " + defaultConfigString);
        } else {
            Configure.setInstance(configure);
            Log.d(TAG, "configure " + gson.toJson(Configure.getInstance()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Takes the activity that Unity currently hosts rather than this listener, and the static
        // methods later use it for clients and popups.
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();

        resources = activity.getResources();
        packageName = activity.getPackageName();

        // getIdentifier returns 0 for a missing resource, so the client ID falls back to an empty
        // string instead of throwing.
        int resId = resources.getIdentifier("default_web_client_id", "string", packageName);
        serverClientId = resId == 0 ? "" : resources.getString(resId);
        Log.d(TAG, "default_web_client_id " + serverClientId);

        int resIdSavedgames = resources.getIdentifier("savedgames", "string", packageName);
        // A missing savedgames resource means false; any value other than "true", ignoring case,
        // also parses as false.
        useSavedgames = Boolean.parseBoolean(resIdSavedgames == 0 ? "false" : resources.getString(resIdSavedgames));
        Log.d(TAG, "savedgames " + useSavedgames);

        // Unlike the two lookups above, this one has no fallback: the application_id resource must
        // exist and hold an integer string, or onCreate throws.
        String resApplicationId = resources.getString(resources.getIdentifier("application_id", "string", packageName));
        applicationId = Integer.parseInt(resApplicationId);
        Log.d(TAG, "application_id " + applicationId);
    }

    public static void init() {
        // Every callback forwards to the Unity method with the matching name; failure and error
        // messages pass through unchanged.
        AuthGoogle.getInstance().init(UnityPlayer.currentActivity, serverClientId, applicationId, useSavedgames, new NotAuthCallback() {
            @Override
            public void onComplete(String message) {
                Log.d(TAG, "AuthGoogle NotAuthCallback onComplete" + message);
                UnityPlayer.UnitySendMessage("LCP", "NotAuthenticate", message);
            }
        }, new SnapshotCallback() {
            @Override
            public void onLoadComplete(byte[] data) {
                // Data longer than this fixed eight-byte prefix and starting with it is sent to
                // Unity as Base64 text. All other data, including data exactly eight bytes long,
                // is decoded with the default charset as a plain string.
                byte[] prefix = new byte[]{0, 1, 0, 0, 0, -1, -1, -1};
                boolean has = data.length > prefix.length && Arrays.equals(prefix, Arrays.copyOf(data, prefix.length));
                String message = null;
                if (has) {
                    Log.d(TAG, "byte array");
                    byte[] encoded = Base64.encode(data, Base64.DEFAULT);
                    message = new String(encoded);
                } else {
                    Log.d(TAG, "string array");
                    message = new String(data);
                }
                Log.d(TAG, "SnapshotCallback onLoadComplete " + message);
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotLoadComplete", message);
            }

            @Override
            public void onSaveComplete() {
                // Unity gets an empty string because a save carries no result data.
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotSaveComplete", "");
            }

            @Override
            public void onSaveFailed(String message) {
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotSaveFailed", message);
            }

            @Override
            public void onSaveError(String message) {
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotSaveError", message);
            }

            @Override
            public void onLoadFailed(String message) {
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotLoadFailed", message);
            }

            @Override
            public void onLoadError(String message) {
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotLoadError", message);
            }

            @Override
            public void onListComplete(String message) {
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotListComplete", message);
            }

            @Override
            public void onListFailed(String message) {
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotListFailed", message);
            }

            @Override
            public void onListError(String message) {
                UnityPlayer.UnitySendMessage("LCP", "OnSnapshotListError", message);
            }
        });
    }

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent intent) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);

        // When either Games UI returns RESULT_RECONNECT_REQUIRED, the player is signed out and
        // Unity gets OnSignOut.
        if ((requestCode == RC_LEADERBOARD_UI && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) || (requestCode == RC_ACHIEVEMENT_UI && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)) {
            AuthGoogle.getInstance().logout(new LogoutCallback() {
                @Override
                public void onComplete() {
                    UnityPlayer.UnitySendMessage("LCP", "OnSignOut", "");
                }
            });
        }

        if (requestCode == RC_GET_TOKEN) {
            // The three sign-in request codes differ only in their handler: a full sign-in, a
            // token-only account link, or a link that includes the encoded state.
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           Task<GoogleSignInAccount> task =
                                                   GoogleSignIn.getSignedInAccountFromIntent(intent);
                                           handleSignInResult(task, false);
                                       }
                                   }
            );
        }

        if (requestCode == LC_ACCOUNT_LINK) {
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           Task<GoogleSignInAccount> task =
                                                   GoogleSignIn.getSignedInAccountFromIntent(intent);
                                           handleSignInResult(task, true);
                                       }
                                   }
            );
        }

        if (requestCode == LC_ACCOUNT_LINK_V2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Task<GoogleSignInAccount> task =
                            GoogleSignIn.getSignedInAccountFromIntent(intent);
                    authDataResult(task);
                }
            }
            );
        }

        // Only a pick of an existing snapshot, which puts metadata in the intent, is handled; a
        // cancelled or empty result is ignored, and this load runs even when useSavedgames is
        // false.
        if (requestCode == RC_SAVED_GAMES) {
            if (intent != null) {
                if (intent.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata =
                            intent.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
                    currentSnapshotName = snapshotMetadata.getUniqueName();

                    Log.d(TAG, "Load the game data from the Snapshot");
                    Log.d(TAG, "currentSnapshotName " + currentSnapshotName);
                    AuthGoogle.getInstance().loadSnapshot(currentSnapshotName);

                }
            }
        }
    }

    public void handleSignInResult(@NonNull Task<GoogleSignInAccount> task, boolean accountLink) {
        // A normal sign-in hands the account to signInResult; an ApiException sends its numeric
        // status code to OnFailure, and any other exception sends its message to OnError.
        if (!accountLink) {
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                signInResult(account);
            } catch (ApiException apiException) {
                Log.w(TAG, "handleSignInResult ApiException " + apiException.getMessage());
                UnityPlayer.UnitySendMessage("LCP", "OnFailure", String.valueOf(apiException.getStatusCode()));
            } catch (Exception exception) {
                Log.w(TAG, "handleSignInResult Exception " + exception.getMessage());
                UnityPlayer.UnitySendMessage("LCP", "OnError", exception.getMessage());
            }
        } else {
            // Account linking only reports the ID token with the platform "GOOGLE" and leaves
            // AuthGoogle's account and clients unchanged; both kinds of error go to
            // OnErrorAuthToken with the message, not the status code.
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                JSONObject json = new JSONObject();
                json.put("id_token", account.getIdToken());
                json.put("platform", "GOOGLE");

                Log.d(TAG, "AuthGoogle onSignInAuthToken");

                UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthToken", json.toString());
            } catch (ApiException apiException) {
                Log.w(TAG, "handleSignInResult ApiException " + apiException.getMessage());
                UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthToken", apiException.getMessage());
            } catch (Exception exception) {
                Log.w(TAG, "handleSignInResult Exception " + exception.getMessage());
                UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthToken", exception.getMessage());
            }
        }
    }

    public void authDataResult(@NonNull Task<GoogleSignInAccount> task) {
        Gson gson = new Gson();
        try {
            // The state is built before the account is read, so a bad environment name in
            // Configure, which makes valueOf throw, is also reported as OnErrorAuthData.
            State state = new State();
            state.application_id = String.valueOf(applicationId);
            state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
            state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
            state.platform = State.PlatformType.GG;

            String stateStringPlain = gson.toJson(state);

            // Base64.DEFAULT wraps lines after 76 characters and adds a trailing newline, so the
            // breaks are stripped to keep one line of JSON. For example, 100 bytes of JSON encode
            // to 136 characters, which would otherwise contain a break.
            String stateString = new String(Base64.encode(stateStringPlain.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");
            Log.d(TAG, stateString);

            GoogleSignInAccount account = task.getResult(ApiException.class);

            JSONObject json = new JSONObject();
            json.put("id_token", account.getIdToken());
            json.put("state", stateString);

            Log.d(TAG, "AuthGoogle onSignInAuthToken");

            UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthData", json.toString());
        } catch (ApiException apiException) {
            Log.w(TAG, "handleSignInResult ApiException " + apiException.getMessage());
            UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthData", apiException.getMessage());
        } catch (Exception exception) {
            Log.w(TAG, "handleSignInResult Exception " + exception.getMessage());
            UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthData", exception.getMessage());
        }
    }

    public static void login() {
        OnSuccessListener<GoogleSignInAccount> onSuccessListener = new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                signInResult(account);
            }
        };
        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d(TAG, "IdToken Exception " + exception.getMessage());
                // Only exception messages that trim to exactly one of these four strings retry
                // through AuthGoogle.login(); any other message sends OnFailure with "0" to Unity.
                if ("4:".equals(exception.getMessage().trim()) ||
                        "4: 4:".equals(exception.getMessage().trim()) ||
                        "8:".equals(exception.getMessage().trim()) ||
                        "8: 8:".equals(exception.getMessage().trim())) {
                    AuthGoogle.getInstance().login();
                } else {
                    Log.d(TAG, "addOnFailureListener " + exception.getMessage());
                    UnityPlayer.UnitySendMessage("LCP", "OnFailure", String.valueOf(0));
                }
            }
        };
        // On success the account goes through signInResult, which runs the same path as an
        // RC_GET_TOKEN sign-in.
        AuthGoogle.getInstance().googleLogin(onSuccessListener, onFailureListener);
    }

    public static void logout() {
        AuthGoogle.getInstance().logout(new LogoutCallback() {
            @Override
            public void onComplete() {
                UnityPlayer.UnitySendMessage("LCP", "OnSignOut", "");
            }
        });
    }

    /**
     * Any exception thrown while wiring the clients or building the state reaches Unity as
     * OnError. The two token-info requests report their own errors through their callbacks,
     * outside this try.
     */
    public static void signInResult(GoogleSignInAccount account) {
        Gson gson = new Gson();
        try {
            // The account and the Games and Snapshots clients are stored on the AuthGoogle
            // singleton, where the achievement, leaderboard and snapshot methods rely on them.
            AuthGoogle.getInstance().mGoogleSignInAccount = account;
            AuthGoogle.getInstance().mGamesClient = Games.getGamesClient(activity, AuthGoogle.getInstance().mGoogleSignInAccount);
            // Play Games popups are drawn over the activity's root content view.
            AuthGoogle.getInstance().mGamesClient.setViewForPopups(activity.findViewById(android.R.id.content));
            AuthGoogle.getInstance().snapshotsClient = Games.getSnapshotsClient(activity, AuthGoogle.getInstance().mGoogleSignInAccount);

            authToken = account.getIdToken();
            Log.d(TAG, "authToken received " + authToken.length());

            State state = new State();
            state.application_id = String.valueOf(applicationId);
            state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
            state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
            state.platform = State.PlatformType.GG;


            String stateStringPlain = gson.toJson(state);

            // The state is encoded as in authDataResult, with line breaks removed, so the
            // token-info service and Unity receive the same single-line value.
            String stateString = new String(Base64.encode(stateStringPlain.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");
            Log.d(TAG, stateString);

            JSONObject authData = new JSONObject();
            authData.put("id_token", account.getIdToken());
            authData.put("state", stateString);
            Log.d(TAG, "authData created");

            // The requests are chained: token info runs only after the migration lookup succeeds,
            // and OnSignIn is sent only after both succeed. If the first request fails, the second
            // never runs and currentPlayer is left as it was.
            Core.tokeninfo(activity, Configure.getInstance().getUrl(), Core.apiMigration, authData.toString(), new TokenInfoCallback(){
                @Override
                public void onSuccess(String migrationUserId) {
                    migrationPlayer = migrationUserId;
                    Core.tokeninfo(activity, Configure.getInstance().getUrl(), Core.apiTokenInfoV2, authData.toString(), new TokenInfoCallback(){
                        @Override
                        public void onSuccess(String playerId) {
                            currentPlayer = playerId;
                            // Unity receives the same id_token and state JSON that was sent to
                            // both requests.
                            UnityPlayer.UnitySendMessage("LCP", "OnSignIn", authData.toString());
                        }

                        @Override
                        public void onError(String message) {
                            Log.d(TAG, "guestLogin OnError " + message);
                            UnityPlayer.UnitySendMessage("LCP", "OnError", message);
                        }

                        @Override
                        public void onFailed(String message) {
                            Log.d(TAG, "guestLogin onFailed " + message);
                            UnityPlayer.UnitySendMessage("LCP", "OnFailure", message);
                        }
                    });
                }

                // Errors and failures of the migration lookup reach Unity as those of token info do.
                @Override
                public void onError(String message) {
                    UnityPlayer.UnitySendMessage("LCP", "OnError", message);
                }

                @Override
                public void onFailed(String message) {
                    UnityPlayer.UnitySendMessage("LCP", "OnFailure", message);
                }
            });
        } catch (Exception ex) {
            UnityPlayer.UnitySendMessage("LCP", "OnError", ex.getMessage());
        }
    }

    /**
     * These three queries report AuthGoogle's state directly, with no bridge-side caching.
     */
    public static boolean isAuthenticated() {
        return AuthGoogle.getInstance().isAuthenticated();
    }

    public static boolean isExpired() {
        return AuthGoogle.getInstance().isExpired();
    }

    public static String getAccountId() {
        return AuthGoogle.getInstance().getAccountId();
    }

    public static void revokeAccess() {
        AuthGoogle.getInstance().revokeAccess(new RevokeAccessCallback() {
            @Override
            public void onComplete() {
                UnityPlayer.UnitySendMessage("LCP", "OnRevokeAccess", "");
            }
        });
    }

    public static void achievementShow() {
        AuthGoogle.getInstance().achievementShow();
    }

    public static void achievementIncrease(String achievementId, int increase) {
        AuthGoogle.getInstance().achievementIncrease(achievementId, increase);
    }

    public static void achievementUnlock(String achievementId) {
        AuthGoogle.getInstance().achievementUnlock(achievementId);
    }

    public static void leaderboardShowAll() {
        AuthGoogle.getInstance().leaderboardShowAll();
    }

    public static void leaderboardShow(String leaderboardId) {
        AuthGoogle.getInstance().leaderboardShow(leaderboardId);
    }

    public static void leaderboardScore(String leaderboardId, int score) {
        AuthGoogle.getInstance().leaderboardScore(leaderboardId, score);
    }

    /**
     * When saved games are off, the call does nothing and sends no callback to Unity.
     */
    public static void loadSnapshot(String snapshotName) {
        if (useSavedgames) {
            currentSnapshotName = snapshotName;
            AuthGoogle.getInstance().loadSnapshot(currentSnapshotName);
        }
    }

    public static void saveSnapshot(String snapshotName, String snapshotData) {
        if (useSavedgames) {
            // A null payload is ignored without a callback. The text is encoded with the default
            // charset, which onLoadComplete's plain-string path uses to decode it.
            if (snapshotData != null) {
                currentSnapshotName = snapshotName;
                AuthGoogle.getInstance().saveSnapshot(currentSnapshotName, snapshotData.getBytes());
            }
        }
    }

    public static void listSnapshot() {
        if (useSavedgames) {
            AuthGoogle.getInstance().listSnapshot();
        }
    }

    /**
     * Not gated by useSavedgames; a pick made in this UI returns through RC_SAVED_GAMES in
     * onActivityResult.
     */
    public static void showSavedGamesUI() {
        AuthGoogle.getInstance().showSavedGamesUI(null);
    }

    /**
     * Both start a sign-in flow whose result arrives in onActivityResult under one of the
     * account-link request codes.
     */
    public static void idToken() {
        AuthGoogle.getInstance().googleIdToken();
    }

    public static void authData() {
        AuthGoogle.getInstance().googleAuthData();
    }

    /**
     * Returns the player ID set by signInResult's second token-info request, or null before it
     * succeeds.
     */
    public static String getPlayer() {
        return currentPlayer;
    }

    public static String getMigration() {
        return migrationPlayer;
    }
}

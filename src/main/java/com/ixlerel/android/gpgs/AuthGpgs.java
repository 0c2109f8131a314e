/*
 * Wraps Google Sign-In and the Play Games achievement and leaderboard clients behind one lazily
 * created shared instance. init must run first: it stores the host activity in a static field,
 * checks the server client id, and builds a sign-in client that requests an ID token and the games
 * scopes. The sign-in methods either run a silent sign-in or launch the sign-in screen under
 * different request codes. The activity that handles the result stores the account in
 * mGoogleSignInAccount, which every games call and isAuthenticated read and which logout clears.
 */
package com.ixlerel.android.gpgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ixlerel.android.auth.LogoutCallback;
import com.ixlerel.android.auth.NotAuthCallback;
import com.ixlerel.android.auth.RevokeAccessCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AuthGpgs {
    private static final int RC_UNUSED = 5001;
    /**
     * The host activity's onActivityResult tells results apart by these request codes, so a value
     * changed here must also change there.
     */
    public static final int RC_GET_TOKEN = 9002;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    public static String TAG = "LCP_GPGS";
    public GamesClient mGamesClient;
    /**
     * These fields are static, so all callers share them; init fills context, activity,
     * serverClientId and applicationId.
     */
    public static Context context;
    public static Resources resources;
    public static Activity activity;
    private static AuthGpgs authGpgs = null;
    /**
     * Null when signed out; isAuthenticated only checks this, so assigning it is what lets the
     * games calls run.
     */
    public GoogleSignInAccount mGoogleSignInAccount;
    public GoogleSignInClient mGoogleSignInClient;
    public static String packageName;
    public static String serverClientId;
    public static String applicationId;
    /**
     * Called with "GG" when a show method runs without an account; it is set only by init.
     */
    public NotAuthCallback notAuthCallback;
    /**
     * These two codes open the same sign-in screen as login, but the result is reported back as
     * tokens rather than kept as the session account.
     */
    public static final int LC_ACCOUNT_LINK = 9999;
    public static final int LC_ACCOUNT_LINK_V2 = 10000;

    /**
     * Produces year-month-day, a literal T, then 24-hour hours:minutes:seconds in the default time
     * zone, with no milliseconds or zone; a new formatter is made per call because
     * SimpleDateFormat instances are not thread-safe to share.
     */
    public static String getDateToShortString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String strDate = dateFormat.format(date);
        return strDate;
    }

    public static AuthGpgs getInstance() {
        if (authGpgs == null)
            authGpgs = new AuthGpgs();
        return authGpgs;
    }

    /**
     * This check only warns: a value without the suffix is logged and shown in a long toast, and
     * setup continues. The argument must be non-null because trim is called on it. An empty
     * string, which is what the activity stores when the resource is missing, fails the check. The
     * toast uses the static activity, which init sets before calling this.
     */
    private void validateServerClientID(String serverClientId) {
        String s = serverClientId.trim();
        // Google Sign-In requires a string resource named "default_web_client_id"
        // containing the server-only OAuth 2.0 credential for your backend.

        String suffix = ".apps.googleusercontent.com";
        if (!s.endsWith(suffix)) {
            String message = ("Invalid server client ID in strings.xml, must end with " + suffix);
            Log.w(TAG, message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When no account is stored, this does nothing. Otherwise any exception from the increment or
     * from reading getResult right away is caught and only logged, so the caller never sees a
     * failure.
     */
    public void achievementIncrease(String idAchievement, int increase) {
        if (isAuthenticated()) {
            Log.d(TAG, "achievementIncrease " + idAchievement + " " + increase);
            try {
                Games.getAchievementsClient(activity, getInstance().mGoogleSignInAccount)
                        .incrementImmediate(idAchievement, increase).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d(TAG, e.getMessage());
                            }
                        }).getResult();
            } catch (Exception e) {
                Log.d(TAG, "achievementIncrease Exception" + e.getMessage());
            }
        }
    }

    /**
     * Launches the intent with RC_ACHIEVEMENT_UI so the activity can detect a reconnect-required
     * result; failure to get the intent is only logged.
     */
    public void achievementShow() {
        if (isAuthenticated()) {
            Games.getAchievementsClient(activity, getInstance().mGoogleSignInAccount).getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {

                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    }).addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(Exception e) {
                            Log.d("LCP", e.getMessage());
                        }
                    });
        } else
            notAuthCallback.onComplete("GG");
    }

    public void achievementUnlock(String idAchievement) {
        if (isAuthenticated()) {
            Log.d(TAG, "achievementUnlock " + idAchievement);
            try {
                Games.getAchievementsClient(activity, getInstance().mGoogleSignInAccount)
                        .unlockImmediate(idAchievement).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d(TAG, e.getMessage());
                            }
                        }).getResult();
            } catch (Exception e) {
                Log.d(TAG, "achievementUnlock Exception" + e.getMessage());
            }
        }
    }

    /**
     * Needs a stored account; with none, the dereference throws NullPointerException.
     */
    public String getAccountId() {
        return mGoogleSignInAccount.getId();
    }

    /**
     * Runs on the UI thread, where startActivityForResult belongs. googleAuthData, googleIdToken
     * and login differ only in request code (10000, 9999, 9002), and that code decides how the
     * activity treats the returned account.
     */
    public void googleAuthData() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = AuthGpgs.getInstance().mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, LC_ACCOUNT_LINK_V2);
            }
        });
    }

    public void googleIdToken() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = AuthGpgs.getInstance().mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, LC_ACCOUNT_LINK);
            }
        });
    }

    /**
     * Success goes to signInCallback and failure to onFailureListener; the middle listener only
     * logs. The listeners are registered against the activity, so they are removed when it stops.
     */
    public void googleLogin(OnSuccessListener<GoogleSignInAccount> signInCallback, OnFailureListener onFailureListener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AuthGpgs.getInstance().mGoogleSignInClient.silentSignIn().addOnSuccessListener(activity, signInCallback)
                        .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                Log.d(TAG, "OnCompleteListener isComplete " + task.isComplete() + "\nisSuccessful "
                                        + task.isSuccessful());
                            }
                        }).addOnFailureListener(activity, onFailureListener);
            }
        });
    }

    /**
     * Must precede every other call. Although it runs on an instance, the fields it writes are
     * static and shared. activity is stored before validateServerClientID because the toast needs
     * it.
     */
    public void init(Activity activity, String serverClientId, String applicationId, NotAuthCallback notAuthCallback) {
        this.notAuthCallback = notAuthCallback;
        this.serverClientId = serverClientId;
        this.applicationId = applicationId;
        this.activity = activity;
        context = activity.getApplicationContext();

        Log.d(TAG, "serverClientId" + " " + this.serverClientId);
        validateServerClientID(this.serverClientId);

        // requestIdToken makes sign-in results carry an ID token for the server client id; the
        // games scopes let the same account drive the achievements and leaderboards clients.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(this.serverClientId).requestScopes(Games.SCOPE_GAMES, Games.SCOPE_GAMES_LITE).build();
        getInstance().mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // This call may show a system prompt, so it runs on the UI thread; if the task
                // fails, a store page is opened as a new document instead.
                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                                    openStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    activity.startActivity(openStoreIntent);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Token expiry is not considered here; see isExpired.
     */
    public boolean isAuthenticated() {
        return mGoogleSignInAccount != null;
    }

    public boolean isExpired() {
        return mGoogleSignInAccount.isExpired();
    }

    /**
     * No listener is attached, so a failed submit goes unreported; when signed out the score is
     * dropped without calling notAuthCallback.
     */
    public void leaderboardScore(String idLeaderboard, int score) {

        if (isAuthenticated()) {
            Games.getLeaderboardsClient(activity, getInstance().mGoogleSignInAccount).submitScore(idLeaderboard,
                    score);
        }

    }

    public void leaderboardShow(String idLeaderboard) {
        if (isAuthenticated()) {
            Games.getLeaderboardsClient(activity, getInstance().mGoogleSignInAccount)
                    .getLeaderboardIntent(idLeaderboard).addOnSuccessListener(new OnSuccessListener<Intent>() {

                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    }).addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(Exception e) {
                            Log.d("LCP", e.getMessage());
                        }
                    });
        } else
            notAuthCallback.onComplete("GG");
    }

    /**
     * Same as leaderboardShow for all leaderboards, except the auth check and notAuthCallback also
     * run on the UI thread.
     */
    public void leaderboardShowAll() {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if (isAuthenticated()) {
                    Games.getLeaderboardsClient(activity, getInstance().mGoogleSignInAccount).getAllLeaderboardsIntent()
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {

                                @Override
                                public void onSuccess(Intent intent) {
                                    activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                                }
                            }).addOnFailureListener(new OnFailureListener() {

                                @Override
                                public void onFailure(Exception e) {
                                    Log.d("LCP", e.getMessage());
                                }
                            });
                } else
                    notAuthCallback.onComplete("GG");
            }
        });
    }

    public void login() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = AuthGpgs.getInstance().mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, RC_GET_TOKEN);
            }
        });
    }

    /**
     * The account is cleared and logoutCallback runs once sign-out completes, whether or not it
     * succeeded.
     */
    public void logout(LogoutCallback logoutCallback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AuthGpgs.getInstance().mGoogleSignInClient.signOut().addOnCompleteListener(activity,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                mGoogleSignInAccount = null;
                                logoutCallback.onComplete();
                            }
                        });
            }
        });
    }

    /**
     * Skipped without notice if init never built the client; the callback runs whether or not
     * revocation succeeded. Unlike logout, this leaves the stored account in place.
     */
    public void revokeAccess(RevokeAccessCallback revokeAccessCallback) {
        if (getInstance().mGoogleSignInClient != null) {
            getInstance().mGoogleSignInClient.revokeAccess().addOnCompleteListener(activity,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            revokeAccessCallback.onComplete();
                        }
                    });
        }
    }
}

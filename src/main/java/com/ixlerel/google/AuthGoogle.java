/*
 * Wraps Google Sign-In and Play Games Services for one host activity, through a lazily created
 * shared instance whose public fields the methods read. init must run first: it stores the
 * activity, context and callbacks, builds the sign-in client with games scopes and an ID token
 * request, and prompts for Play Services when they are missing. Sign-in, account linking and the
 * games screens start activities under fixed request codes, so their results arrive in the
 * activity's onActivityResult. Achievement and leaderboard calls need mGoogleSignInAccount set,
 * while saved-game calls rebind snapshotsClient to the last signed-in account and report every
 * outcome through SnapshotCallback.
 */
package com.ixlerel.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ixlerel.android.auth.LogoutCallback;
import com.ixlerel.android.auth.NotAuthCallback;
import com.ixlerel.android.auth.RevokeAccessCallback;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthGoogle {
    public static String TAG = "LCP_GPGS";

    /**
     * Request code that login passes to startActivityForResult; the sign-in result comes back to
     * the host activity's onActivityResult under it.
     */
    public static final int RC_GET_TOKEN = 9002;
    /**
     * Request codes for the two account-link flows, googleIdToken and googleAuthData; both launch
     * the same sign-in intent, so only the code tells their results apart.
     */
    public static final int LC_ACCOUNT_LINK = 9999;
    public static final int LC_ACCOUNT_LINK_V2 = 10000;
    private static final int RC_UNUSED = 5001;
    /**
     * Request codes for the saved-games picker, the achievements screen and both leaderboard
     * screens, which share RC_LEADERBOARD_UI.
     */
    private static final int RC_SAVED_GAMES = 9009;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    /**
     * Shared instance created on the first getInstance call; the methods mostly reach state
     * through getInstance() rather than this.
     */
    private static AuthGoogle authGoogle;
    /**
     * Signed-in account used by the achievement and leaderboard calls; isAuthenticated treats null
     * as signed out, and logout resets it to null.
     */
    public GoogleSignInAccount mGoogleSignInAccount;
    public GoogleSignInClient mGoogleSignInClient;

    public Activity activity = null;
    public Context context = null;
    public int applicationId;
    public String serverClientId;
    /**
     * Saved-games client: writeSnapshot, loadSnapshot and listSnapshot rebind it to the last
     * signed-in account, logout clears it, and showSavedGamesUI and saveSnapshot use it as it
     * stands.
     */
    public SnapshotsClient snapshotsClient;

    /**
     * Set by init: snapshotCallback receives each saved-game outcome, and notAuthCallback is told
     * "GOOGLE" when a screen-showing call finds no account.
     */
    public SnapshotCallback snapshotCallback;
    public NotAuthCallback notAuthCallback;

    public GamesClient mGamesClient;



    /**
     * Creates the shared instance on first use and returns that same object on later calls.
     */
    public static AuthGoogle getInstance() {
        if(authGoogle == null) {
            authGoogle = new AuthGoogle();
        }
        return authGoogle;
    }

    /**
     * Must run before the other instance methods, which use the activity and sign-in client it
     * stores. requestDriveAppFolder adds the Drive app-folder scope to the games scopes.
     */
    public void init(Activity activity, String serverClientId, int applicationId, boolean requestDriveAppFolder, NotAuthCallback notAuthCallback, SnapshotCallback snapshotCallback) {
        this.serverClientId = serverClientId;
        this.applicationId = applicationId;

        // Writing both this and the shared instance keeps the values visible to methods that read
        // through getInstance(), even if init is called on an object other than the shared one.
        getInstance().serverClientId = serverClientId;
        getInstance().applicationId = applicationId;

        this.activity = activity;
        // The application context is what the saved-game calls pass to
        // GoogleSignIn.getLastSignedInAccount.
        this.context = activity.getApplicationContext();
        getInstance().activity = activity;
        getInstance().context = activity.getApplicationContext();

        this.notAuthCallback = notAuthCallback;
        this.snapshotCallback = snapshotCallback;

        Log.d(TAG, "serverClientId " + this.serverClientId);
        // Only warns, through the log and a toast, when the ID lacks the expected suffix; sign-in
        // setup continues regardless.
        validateServerClientID(this.serverClientId);

        // Starts from the default games sign-in options, then requests an ID token for
        // serverClientId plus the two games scopes.
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestIdToken(this.serverClientId)
                        .requestScopes(Games.SCOPE_GAMES, Games.SCOPE_GAMES_LITE);

        if (requestDriveAppFolder) {
            signInOptionsBuilder.requestScopes(Drive.SCOPE_APPFOLDER);
        }

        GoogleSignInOptions gso = signInOptionsBuilder.build();

        // A new client is built on each init call and replaces any earlier one.
        getInstance().mGoogleSignInClient = GoogleSignIn.getClient(this.activity, gso);

        // The availability check runs on the UI thread because makeGooglePlayServicesAvailable may
        // show a dialog over the activity.
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
                final Task<Void> makeTask = gapi.makeGooglePlayServicesAvailable(getInstance().activity);
                makeTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Play Services is now up to date and ready for use.
                        } else {
                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                            // FLAG_ACTIVITY_NEW_DOCUMENT opens the store page as its own document
                            // in the recent-tasks list instead of inside the app's task.
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            getInstance().activity.startActivity(browserIntent);
                            // Play Services is not available; send the user to its store page.
                        }
                    }
                });
            }
        });
    }

    /**
     * Trims the ID before the suffix check, so surrounding spaces cause no warning; a null ID
     * throws NullPointerException from trim.
     */
    private void validateServerClientID(String serverClientId) {
        String testString = serverClientId.trim();
        String suffix = ".apps.googleusercontent.com";
        if (!testString.endsWith(suffix)) {
            String errorString = "Invalid server client ID in strings.xml, must end with " + suffix;

            Log.w(TAG, errorString);
            Toast.makeText(getInstance().activity, errorString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries a silent sign-in from cached credentials, with no UI. The listeners are bound to the
     * activity, so they are removed when it stops; successCallback gets the account,
     * failureCallback the exception, and the complete listener only logs. The account is not
     * stored here, so isAuthenticated stays false until mGoogleSignInAccount is assigned.
     */
    public void googleLogin(final OnSuccessListener<GoogleSignInAccount> successCallback, final OnFailureListener failureCallback) {
        getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().mGoogleSignInClient.silentSignIn()
                        .addOnSuccessListener(getInstance().activity, successCallback)
                        .addOnCompleteListener(getInstance().activity, new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                                Log.d(TAG, "OnCompleteListener isComplete " + task.isComplete() + "\nisSuccessful " + task.isSuccessful());
                            }
                        })
                        .addOnFailureListener(getInstance().activity,
                                failureCallback);
            }
        });
    }

    /**
     * Opens the interactive sign-in screen; the account comes back in the host activity's
     * onActivityResult under RC_GET_TOKEN.
     */
    public void login() {
        getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = mGoogleSignInClient.getSignInIntent();
                getInstance().activity.startActivityForResult(intent, RC_GET_TOKEN);
            }
        });
    }

    /**
     * Clears the account and the saved-games client once sign-out completes, whether or not it
     * succeeded, then calls logoutCallback; afterwards isAuthenticated returns false.
     */
    public void logout(final LogoutCallback logoutCallback) {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                getInstance().mGoogleSignInClient.signOut().addOnCompleteListener(getInstance().activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        getInstance().mGoogleSignInAccount = null;
                        getInstance().snapshotsClient = null;
                        logoutCallback.onComplete();
                    }
                });
            }
        });
    }

    public boolean isAuthenticated() {
        return getInstance().mGoogleSignInAccount != null;
    }

    /**
     * Requires a held account: with mGoogleSignInAccount null, both isExpired and getAccountId
     * throw NullPointerException.
     */
    public boolean isExpired() {
        return getInstance().mGoogleSignInAccount.isExpired();
    }

    public String getAccountId() {
        return getInstance().mGoogleSignInAccount.getId();
    }

    /**
     * googleIdToken and googleAuthData show the same sign-in screen and differ only in the request
     * code, LC_ACCOUNT_LINK or LC_ACCOUNT_LINK_V2, under which the result returns.
     */
    public void googleIdToken() {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = getInstance().mGoogleSignInClient.getSignInIntent();
                getInstance().activity.startActivityForResult(signInIntent, LC_ACCOUNT_LINK);
            }
        });
    }

    public void googleAuthData() {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = getInstance().mGoogleSignInClient.getSignInIntent();
                getInstance().activity.startActivityForResult(signInIntent, LC_ACCOUNT_LINK_V2);
            }
        });
    }

    /**
     * Revokes the app's granted access and calls callback on completion even when revocation
     * fails; if init has not set a client, nothing happens and callback is never called. Unlike
     * logout, it leaves mGoogleSignInAccount and snapshotsClient unchanged.
     */
    public void revokeAccess(final RevokeAccessCallback callback) {
        if (getInstance().mGoogleSignInClient != null) {
            getInstance().mGoogleSignInClient.revokeAccess()
                    .addOnCompleteListener(getInstance().activity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            callback.onComplete();
                        }
                    });
        }
    }

    /**
     * Fetches the achievements screen intent for the held account and launches it under
     * RC_ACHIEVEMENT_UI; failures are only logged. Without an account notAuthCallback receives
     * "GOOGLE". It runs on the caller's thread, unlike leaderboardShowAll.
     */
    public void achievementShow() {
        if (isAuthenticated()) {
            Games.getAchievementsClient(getInstance().activity, getInstance().mGoogleSignInAccount)
                    .getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            getInstance().activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            String message = e.getMessage();
                            Log.d("LCP", message);
                        }
                    });
        } else {
            notAuthCallback.onComplete("GOOGLE");
        }
    }

    /**
     * Adds numSteps to an incremental achievement for the held account; without an account the
     * call does nothing and tells no callback. Task failures go to the log, and any exception
     * thrown here is logged rather than passed to the caller.
     */
    public void achievementIncrease(String achievementid, int numSteps) {
        if (isAuthenticated()) {
            Log.d(TAG, "achievementIncrease " + achievementid + " " + numSteps);
            try {
                Games.getAchievementsClient(getInstance().activity, getInstance().mGoogleSignInAccount)
                .incrementImmediate(achievementid, numSteps)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        String message = e.getMessage();
                        Log.d(TAG, message);
                    }
                }).getResult();
            } catch (Exception e) {
                Log.d(TAG, "achievementIncrease Exception" + e.getMessage());
            }
        }
    }

    /**
     * Same pattern as achievementIncrease, unlocking achievementid at once.
     */
    public void achievementUnlock(String achievementid) {
        if (isAuthenticated()) {
            Log.d(TAG, "achievementUnlock " + achievementid);
            try {
                Games.getAchievementsClient(getInstance().activity, getInstance().mGoogleSignInAccount)
                .unlockImmediate(achievementid)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        String message = e.getMessage();
                        Log.d(TAG, message);
                    }
                }).getResult();
            } catch (Exception e) {
                Log.d(TAG, "achievementUnlock Exception" + e.getMessage());
            }
        }
    }

    /**
     * Posts to the UI thread, checks the account there, then launches the all-leaderboards screen
     * under RC_LEADERBOARD_UI or reports "GOOGLE" to notAuthCallback.
     */
    public void leaderboardShowAll() {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isAuthenticated()) {
                    Games.getLeaderboardsClient(getInstance().activity, getInstance().mGoogleSignInAccount)
                            .getAllLeaderboardsIntent()
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    getInstance().activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    String message = e.getMessage();
                                    Log.d("LCP", message);
                                }
                            });
                } else {
                    notAuthCallback.onComplete("GOOGLE");
                }
            }
        });
    }

    /**
     * Single-leaderboard form of leaderboardShowAll, run on the caller's thread; its screen also
     * returns under RC_LEADERBOARD_UI.
     */
    public void leaderboardShow(String leaderboardid) {
        if (isAuthenticated()) {
            Games.getLeaderboardsClient(getInstance().activity, getInstance().mGoogleSignInAccount)
                    .getLeaderboardIntent(leaderboardid)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            getInstance().activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            String message = e.getMessage();
                            Log.d("LCP", message);
                        }
                    });
        } else {
            notAuthCallback.onComplete("GOOGLE");
        }
    }

    /**
     * Submits score without waiting for or checking a result; without an account it does nothing
     * and reports nothing.
     */
    public void leaderboardScore(String leaderboardid, int score) {
        if (isAuthenticated()) {
            Games.getLeaderboardsClient(getInstance().activity, getInstance().mGoogleSignInAccount)
                    .submitScore(leaderboardid, score);
        }
    }

    /**
     * A null title becomes "Saved Game".
     */
    public void showSavedGamesUI(final String title) {
        final String dialogTitle = title == null ? "Saved Game" : title;
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                // The picker lists at most 10 snapshots, hides the add button (false) and allows
                // deletion (true); the choice comes back under RC_SAVED_GAMES.
                int maxNumberOfSavedGamesToShow = 10;
                // Needs snapshotsClient already set by loadSnapshot, listSnapshot or a committed
                // save; it is null before those and after logout, and then this throws inside the
                // posted runnable.
                getInstance().snapshotsClient.getSelectSnapshotIntent(dialogTitle, false, true, maxNumberOfSavedGamesToShow)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        getInstance().activity.startActivityForResult(intent, RC_SAVED_GAMES);
                    }
                });
            }
        });
    }

    /**
     * Writes data into the opened snapshot, attaches coverImage and desc as metadata, and commits;
     * commitAndClose also closes the snapshot, so it is not usable afterwards. The returned task
     * yields the committed metadata.
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data, Bitmap coverImage, String desc) {
        snapshot.getSnapshotContents().writeBytes(data);
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
            .setCoverImage(coverImage)
            .setDescription(desc)
            .build();
        // Rebinds the client to the last signed-in account just before committing, so the commit
        // goes through the current account's client.
        getInstance().snapshotsClient = Games.getSnapshotsClient(getInstance().activity, GoogleSignIn.getLastSignedInAccount(getInstance().context));
        return getInstance().snapshotsClient.commitAndClose(snapshot, metadataChange);
    }

    /**
     * Opens filename, creating it when absent, reads all its bytes on the task thread and hands
     * them to onLoadComplete.
     */
    public void loadSnapshot(final String filename) {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    getInstance().snapshotsClient = Games.getSnapshotsClient(getInstance().activity,
                        GoogleSignIn.getLastSignedInAccount(getInstance().context));
                    // Asks the library to resolve conflicts by keeping the most recently modified
                    // version.
                    int conflictPolicy = SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;
                    Task<SnapshotsClient.DataOrConflict<Snapshot>> task =
                        getInstance().snapshotsClient.open(filename, true, conflictPolicy);
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            Log.e(TAG, "Error while opening Snapshot.", exception);
                            snapshotCallback.onLoadFailed(exception.getMessage());
                        }
                    })
                    .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                        @Override
                        public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            throws Exception {
                            // getData() is null when the open returned a conflict; that reaches
                            // onLoadFailed and fails this continuation, as a failed open does.
                            Snapshot snapshot = task.getResult().getData();
                            if (snapshot == null) {
                                snapshotCallback.onLoadFailed("Snapshot conflict");
                                throw new IllegalStateException("Snapshot conflict");
                            }
                            Log.d(TAG, "getSnapshotId " + snapshot.getMetadata().getSnapshotId());
                            Log.d(TAG, "getUniqueName " + snapshot.getMetadata().getUniqueName());
                            try {
                                return snapshot.getSnapshotContents().readFully();
                            } catch (IOException e) {
                                Log.e(TAG, "Error while reading Snapshot.", e);
                                snapshotCallback.onLoadError(e.getMessage());
                            } finally {
                                // Only read, so the opened snapshot is closed without a commit.
                                getInstance().snapshotsClient.discardAndClose(snapshot);
                            }
                            // After a read failure onLoadError has run and null is returned, so
                            // the task still succeeds and onLoadComplete also runs, with null.
                            return null;
                        }
                    }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                        @Override
                        public void onComplete(@NonNull Task<byte[]> task) {
                            Log.d(TAG, "Dismiss progress dialog and reflect the changes in the UI when complete.");
                            // If the open failed or gave a conflict, onLoadFailed has already run
                            // and getResult() would throw here, so onLoadComplete is not reached.
                            if (!task.isSuccessful()) return;
                            byte[] bytes = task.getResult();
                            snapshotCallback.onLoadComplete(bytes);
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while setting up the open reach onLoadError here;
                    // failures after that arrive through the task listeners.
                    Log.d(TAG, e.getMessage());
                    snapshotCallback.onLoadError(e.getMessage());
                }
            }
        });
    }

    /**
     * Saves byteData under filename, creating the snapshot when absent and passing no conflict
     * policy, unlike loadSnapshot. onSaveComplete follows a commit; onSaveFailed follows a failed
     * open, a conflict or a failed commit; onSaveError follows exceptions thrown before the open
     * is issued.
     */
    public void saveSnapshot(final String filename, final byte[] byteData) {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Use the application icon as the snapshot's cover image.
                    Drawable drawable = getInstance().activity.getPackageManager().getApplicationIcon(getInstance().activity.getPackageName());
                    final Bitmap image;
                    if (drawable instanceof BitmapDrawable) {
                        image = ((BitmapDrawable) drawable).getBitmap();
                    } else {
                        // For a non-bitmap icon the drawable is drawn into a bitmap of the icon's
                        // size. An icon without intrinsic size (-1) makes createBitmap throw, which
                        // ends in onSaveError.
                        image = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(image);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }

                    // Uses snapshotsClient as it stands: sign-in, loads and lists set it for the
                    // current account, and after logout the NullPointerException ends in
                    // onSaveError.
                    getInstance().snapshotsClient.open(filename, true)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // Handle the failure
                                String errorMessage = exception.getMessage();
                                snapshotCallback.onSaveFailed(errorMessage);
                            }
                        })
                        .addOnCompleteListener(
                            new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                @Override
                                public void onComplete(
                                    @NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                    // A failed open has already reached onSaveFailed, and
                                    // getResult() would throw here; a conflict has no data and
                                    // reaches onSaveFailed below.
                                    if (!task.isSuccessful()) return;
                                    SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                                    Snapshot snapshot = result.getData();
                                    if (snapshot != null) {
                                        Log.d(TAG, "getSnapshotId " + snapshot.getMetadata().getSnapshotId());
                                        Log.d(TAG, "getUniqueName " + snapshot.getMetadata().getUniqueName());
                                        Date date = new Date();
                                        // The description is the current date in the device
                                        // locale's FULL date style.
                                        String description = DateFormat.getDateInstance(DateFormat.FULL).format(date);
                                        // writeSnapshot commits and closes the snapshot; its task
                                        // decides between onSaveComplete and onSaveFailed.
                                        writeSnapshot(snapshot, byteData, image, description)
                                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                @Override
                                                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                                    if (task.isSuccessful()) {
                                                        snapshotCallback.onSaveComplete();
                                                    } else {
                                                        snapshotCallback.onSaveFailed(task.getException().getMessage());
                                                    }
                                                }
                                            });
                                    } else {
                                        snapshotCallback.onSaveFailed("Snapshot conflict");
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    snapshotCallback.onSaveError(e.getMessage());
                }
            }
        });
    }

    /**
     * Loads the metadata of each saved game for the last signed-in account and passes
     * onListComplete a JSON array string of objects with name, deviceName and modificationDate; an
     * empty list gives "[]".
     */
    public void listSnapshot() {
        getInstance().activity.runOnUiThread(new Runnable() {
            public void run() {
                JSONArray snapshotList = new JSONArray();
                try {
                    getInstance().snapshotsClient = Games.getSnapshotsClient(getInstance().activity,
                        GoogleSignIn.getLastSignedInAccount(getInstance().context));
                    GoogleApiClient apiClient = getInstance().snapshotsClient.asGoogleApiClient();
                    // Uses the GoogleApiClient-based Snapshots API; false lets it answer from
                    // cached data instead of forcing a reload from the server.
                    PendingResult<Snapshots.LoadSnapshotsResult> result = Games.Snapshots.load(apiClient, false);
                    result.setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>() {
                        @Override
                        public void onResult(Snapshots.LoadSnapshotsResult loadSnapshotsResult) {
                            Log.d(TAG, "onResult getStatusCode " + loadSnapshotsResult.getStatus().getStatusCode());
                            // Any status code but SUCCESS goes to onListFailed as its decimal
                            // string.
                            if (loadSnapshotsResult.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
                                SnapshotMetadataBuffer snapshotMetadataBuffer = loadSnapshotsResult.getSnapshots();
                                for (SnapshotMetadata snapshotMetadata : snapshotMetadataBuffer) {
                                    JSONObject obj = new JSONObject();
                                    // getLastModifiedTimestamp is in milliseconds since the epoch,
                                    // which the Date constructor takes directly.
                                    Date modification = new Date(snapshotMetadata.getLastModifiedTimestamp());
                                    // A JSON error drops only this entry; the rest of the list is
                                    // still built.
                                    try {
                                        obj.put("name", snapshotMetadata.getUniqueName());
                                        obj.put("deviceName", snapshotMetadata.getDeviceName());
                                        obj.put("modificationDate", getDateToShortString(modification));
                                        snapshotList.put(obj);
                                    } catch (Exception e) {
                                        Log.d(TAG, e.getMessage());
                                    }
                                }
                                // The buffer is released only after the loop, once its entries
                                // have been copied into JSON.
                                snapshotMetadataBuffer.release();
                                snapshotCallback.onListComplete(snapshotList.toString());
                            } else {
                                snapshotCallback.onListFailed(String.valueOf(loadSnapshotsResult.getStatus().getStatusCode()));
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    snapshotCallback.onListError(e.getMessage());
                }
            }
        });
    }

    /**
     * Formats in the default time zone and locale with no zone offset or milliseconds; a new
     * formatter per call means no SimpleDateFormat instance is shared between threads.
     */
    public static String getDateToShortString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return format.format(date);
    }
}

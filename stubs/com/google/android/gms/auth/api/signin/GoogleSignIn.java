/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignIn
 * (play-services-auth). The sign-in screen is the Intent of GoogleSignInClient.getSignInIntent;
 * its result holds the picked account in the extras named here, and getSignedInAccountFromIntent
 * keeps that account as the last signed-in one, or fails with status 12501 (sign-in cancelled)
 * when the result has none. Test call: pickAccount, the result the screen gives when the player
 * picks an account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_ID_TOKEN = "idToken";
    private static final String EXTRA_EXPIRATION = "expirationTimeSecs";

    /**
     * This is held only in memory, so a restart forgets it; Play services keeps the last account
     * on the device.
     */
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) return Tasks.forException(new ApiException(new Status(12501)));
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN),
                data.getLongExtra(EXTRA_EXPIRATION, 0));
        return Tasks.forResult(lastAccount);
    }

    public static Intent pickAccount(String id, String idToken, long expirationTimeSecs) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_ID_TOKEN, idToken).putExtra(EXTRA_EXPIRATION, expirationTimeSecs);
    }
}

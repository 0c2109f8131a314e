/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient. The
 * sign-in screen's Intent carries what the options ask for (extras "serverClientId" and
 * "scopes"); silentSignIn gives the last signed-in account or fails with status 4 (sign-in
 * required); signOut and revokeAccess forget it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("scopes", options.scopes.toArray(new String[0]));
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.lastAccount;
        if (account == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        // This only forgets the account; the real client also revokes the access the app was
        // granted.
        return signOut();
    }
}

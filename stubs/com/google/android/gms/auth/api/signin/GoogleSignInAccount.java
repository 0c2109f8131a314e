/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount: the
 * account picked on the sign-in screen (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final long expirationTimeSecs;

    GoogleSignInAccount(String id, String idToken, long expirationTimeSecs) {
        this.id = id;
        this.idToken = idToken;
        this.expirationTimeSecs = expirationTimeSecs;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expirationTimeSecs;
    }
}

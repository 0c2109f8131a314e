/*
 * Single callback, run when access revocation finishes, that carries no data.
 */
package com.ixlerel.android.auth;

public interface RevokeAccessCallback {

    void onComplete();
}

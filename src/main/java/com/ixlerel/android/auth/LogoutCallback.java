/*
 * Single callback, run when a logout finishes, that carries no data.
 */
package com.ixlerel.android.auth;

public interface LogoutCallback {

    void onComplete();
}

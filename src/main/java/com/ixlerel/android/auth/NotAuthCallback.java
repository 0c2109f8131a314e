/*
 * Single callback, run on completion, that carries one string of data.
 */
package com.ixlerel.android.auth;

public interface NotAuthCallback {

    void onComplete(String data);
}

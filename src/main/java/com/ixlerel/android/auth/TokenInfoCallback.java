/*
 * Receives token info results: success data, failure data, or error text.
 */
package com.ixlerel.android.auth;

public interface TokenInfoCallback {

    void onSuccess(String data);

    void onFailed(String data);

    void onError(String error);
}

/*
 * Receives a purchase outcome: result text, failed product id, or response code.
 */
package com.ixlerel.android.billing;

public interface BuyCallback {

    void onSuccess(String result);

    void onFailed(String productId);

    void onCancel(String responseCode);
}

/*
 * Single callback, run when a product query completes, that carries no data.
 */
package com.ixlerel.android.billing;

public interface QueryProductCallback {

    void onComplete();
}

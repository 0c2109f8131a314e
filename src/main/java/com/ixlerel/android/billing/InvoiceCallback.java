/*
 * Single callback that carries the result text of a successful invoice.
 */
package com.ixlerel.android.billing;

public interface InvoiceCallback {

    void onSuccess(String result);
}

/*
 * Declares no methods, so any class can implement it as it stands.
 */
package com.ixlerel.android.auth;

public interface LoginCallback {
}

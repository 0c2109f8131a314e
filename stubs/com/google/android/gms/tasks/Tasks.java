/*
 * Stand-in for Play services' com.google.android.gms.tasks.Tasks: makes the completed Tasks that
 * the other stand-ins return.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}

/*
 * Stand-in for Fabric's com.crashlytics.android.core.CrashlyticsListener, told of a crash in the
 * app's previous run.
 */
package com.crashlytics.android.core;

public interface CrashlyticsListener {

    void crashlyticsDidDetectCrashDuringPreviousExecution();
}

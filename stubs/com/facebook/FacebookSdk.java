/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk; the sign-in service isn't rebuilt.
 * The screens the stand-ins start for a result use getCallbackRequestCodeOffset() as their
 * request code. sdkInitialize and setAutoLogAppEventsEnabled have nothing to set up here.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static final int CALLBACK_REQUEST_CODE_OFFSET = 0xFB00;

    public static void sdkInitialize(Context context) {
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
    }

    public static int getCallbackRequestCodeOffset() {
        return CALLBACK_REQUEST_CODE_OFFSET;
    }
}

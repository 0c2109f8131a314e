/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric, which starts the kits an app hands it. It
 * keeps the kits of the last start, so that a kit's getInstance finds the one started.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Object[] kits = {};

    public static synchronized void with(Context context, Object... started) {
        kits = started.clone();
    }

    public static synchronized <T> T getKit(Class<T> type) {
        for (Object kit : kits)
            if (type.isInstance(kit)) return type.cast(kit);
        return null;
    }
}

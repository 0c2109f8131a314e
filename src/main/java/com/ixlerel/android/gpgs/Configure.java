/*
 * Holds the process-wide ConfigData read when sign-in state is built; the activity replaces it
 * with JSON parsed through setInstance.
 */
package com.ixlerel.android.gpgs;

import com.ixlerel.android.model.ConfigData;

public class Configure extends ConfigData {

    private static Configure configure = null;

    public static Configure getInstance() {
        if (configure == null)
            configure = new Configure();
        return configure;
    }

    public static void setInstance(Configure config) {
        // Null is ignored, which keeps the current instance.
        if (config != null) {
            configure = config;
        }
    }

}

/*
 * Holds one shared configuration object, created empty on first use or replaced through
 * setInstance, and fills in a default test URL whenever none is set. getUrl chooses between the
 * test URL and the service URL using the testMode flag.
 */
package com.ixlerel.android;

import com.ixlerel.android.model.ConfigData;

@SuppressWarnings("ALL")
public class Configure extends ConfigData {

    private static Configure configure;

    public static Configure getInstance() {
        if (configure == null) {
            configure = new Configure();
            if (configure.testUrl == null)
                configure.testUrl = "https://test.game-platform.example";
        }
        return configure;
    }

    public static void setInstance(Configure config) {
        // A null argument is ignored, so the current instance stays in place.
        if (config != null) {
            configure = config;
            if (configure.testUrl == null)
                configure.testUrl = "https://test.game-platform.example";
        }
    }

    public String getUrl() {
        // This reads the shared instance rather than this object, so calling it on any Configure
        // gives the same URL.
        if (getInstance().testMode)
            return getInstance().testUrl;
        else
            return getInstance().getServiceUrl();
    }
}

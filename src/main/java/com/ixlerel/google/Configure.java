/*
 * Keeps one shared configuration, created on first use or replaced through setInstance, giving it
 * a fallback test address when testUrl is unset.
 */
package com.ixlerel.google;

import com.ixlerel.android.model.ConfigData;

public class Configure extends ConfigData {
    private static Configure configure;

    public static Configure getInstance() {
        if(configure == null) {
            configure = new Configure();
            if(configure.testUrl == null) {
                configure.testUrl = "https://test.studio.example";
            }
        }
        return configure;
    }

    /**
     * A null argument is ignored and keeps the current instance.
     */
    public static void setInstance(Configure newConfigure) {
        if(newConfigure != null) {
            configure = newConfigure;

            if(configure.testUrl == null) {
                configure.testUrl = "https://test.studio.example";
            }
        }
    }

    public String getUrl() {
        // Reads the shared instance, not this.
        return getInstance().testMode ? getInstance().testUrl : getInstance().getServiceUrl();
    }
}

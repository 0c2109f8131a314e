/*
 * Keeps one shared configuration object and fills testUrl with a fixed test server address
 * whenever it is null, whether the object is created lazily or set from outside. getUrl then picks
 * testUrl in test mode and the service URL otherwise.
 */
package com.ixlerel.facebook;

import com.ixlerel.android.model.ConfigData;

public class Configure extends ConfigData {

    private static Configure configure;

    public static Configure getInstance() {

        if (configure == null) {
            configure = new Configure();

            if(configure.testUrl == null ) {
                configure.testUrl = "https://test.gameserver.example";
            }
        }

        return configure;
    }

    /**
     * A null argument is ignored, so a failed parse never clears the current configuration.
     */
    public static void setInstance( Configure config ) {

        if( config != null ) {

            configure = config;

            if(configure.testUrl == null ) {

                configure.testUrl = "https://test.gameserver.example";
            }
        }
    }

    /**
     * Reads the shared instance, not this object, so every instance returns the same URL.
     */
    public String getUrl() {

        String url;

        if( getInstance().testMode )
            url = getInstance().testUrl;
        else
            url = getInstance().getServiceUrl();

        return url;
    }

}
